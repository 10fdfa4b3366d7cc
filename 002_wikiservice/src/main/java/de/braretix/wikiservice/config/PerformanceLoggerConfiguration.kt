/*
 * Registers a Spring aspect that sends matching method calls through PerformanceLogger. The aspect
 * is only created when the property performance.logging.enabled is set to something other than
 * false. Construction switches the shared static logger on and gives it both thresholds before any
 * advised call runs. Each call is then handed to logJoinPoint, and its result goes back to the
 * caller.
 */
package de.braretix.wikiservice.config

import de.braretix.toolbox.performance.PerformanceLogger
import java.util.concurrent.TimeUnit
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.EnableAspectJAutoProxy

@Configuration
@EnableAspectJAutoProxy
@Aspect
@ConditionalOnProperty("performance.logging.enabled")
open class PerformanceLoggerConfiguration(
    @Value("\${performance.logging.infoThresholdMs:50}")
    private val infoThresholdMs: Long,
    @Value("\${performance.logging.warnThresholdMs:100}")
    private val warnThresholdMs: Long
) {

    init {
        PerformanceLogger.setPerformanceLoggerEnabled(true)
        // Thresholds are set in milliseconds and stored as nanoseconds, so the default 50 ms
        // becomes 50,000,000 ns.
        PerformanceLogger.setThresholdTotalNanos(TimeUnit.MILLISECONDS.toNanos(infoThresholdMs))
        PerformanceLogger.setThresholdWarnNanos(TimeUnit.MILLISECONDS.toNanos(warnThresholdMs))
    }

    /**
     * Matches calls inside non-final types under de.braretix, and inside any type that implements
     * JpaRepository.
     */
    @Suppress("UnusedDeclaration")
    @Around(
        value = "(!within(is(FinalType)) && within(de.braretix..*))" +
                " || within(org.springframework.data.jpa.repository.JpaRepository+)"
    )
    @Throws(Throwable::class)
    fun invokePerformanceLogger(joinPoint: ProceedingJoinPoint): Any? {
        return PerformanceLogger.logJoinPoint(joinPoint)
    }
}
