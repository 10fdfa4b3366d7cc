// Stand-in for the company library de.braretix.toolbox (not served by any registry): see the README.
package de.braretix.toolbox.performance

import java.util.concurrent.TimeUnit
import org.aspectj.lang.ProceedingJoinPoint
import org.slf4j.LoggerFactory

/**
 * Times advised calls: a call taking at least the total threshold is logged at info, one taking at least the warn
 * threshold at warn. The result or exception of the call passes through unchanged.
 */
object PerformanceLogger {

    private val LOG = LoggerFactory.getLogger(PerformanceLogger::class.java)

    @Volatile
    private var enabled = false

    @Volatile
    private var totalNanos = TimeUnit.MILLISECONDS.toNanos(50)

    @Volatile
    private var warnNanos = TimeUnit.MILLISECONDS.toNanos(100)

    @JvmStatic
    fun setPerformanceLoggerEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun setThresholdTotalNanos(nanos: Long) {
        totalNanos = nanos
    }

    @JvmStatic
    fun setThresholdWarnNanos(nanos: Long) {
        warnNanos = nanos
    }

    @JvmStatic
    @Throws(Throwable::class)
    fun logJoinPoint(joinPoint: ProceedingJoinPoint): Any? {
        if (!enabled) return joinPoint.proceed()
        val start = System.nanoTime()
        var failed = false
        try {
            return joinPoint.proceed()
        } catch (t: Throwable) {
            failed = true
            throw t
        } finally {
            val elapsed = System.nanoTime() - start
            if (elapsed >= warnNanos || elapsed >= totalNanos) {
                val ms = TimeUnit.NANOSECONDS.toMillis(elapsed)
                val outcome = if (failed) "failed after" else "took"
                if (elapsed >= warnNanos) {
                    LOG.warn("{} {} {} ms", joinPoint.signature.toShortString(), outcome, ms)
                } else {
                    LOG.info("{} {} {} ms", joinPoint.signature.toShortString(), outcome, ms)
                }
            }
        }
    }
}
