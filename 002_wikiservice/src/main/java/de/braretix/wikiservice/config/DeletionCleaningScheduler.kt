/*
 * Periodically removes old deletions by calling DeletionService with a maximum age taken from
 * service.maxDeletionAge, given in hours. The constructor converts that age and, if it is
 * positive, schedules the cleanup on a private single-thread executor; otherwise nothing is
 * scheduled. When the bean is destroyed, the pending task is cancelled and the executor is shut
 * down.
 */
package de.braretix.wikiservice.config

import com.google.common.util.concurrent.ThreadFactoryBuilder
import de.braretix.wikiservice.business.DeletionService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import jakarta.annotation.PreDestroy
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Configuration

@Configuration
class DeletionCleaningScheduler
@Autowired constructor(
        private val deletionService: DeletionService,
        @param: Value("\${service.maxDeletionAge:-1}") maxDeletionAgeInHours: Long) {

    // Hours become seconds here: 48 gives 172800, while the default -1 gives -3600, which the init
    // check treats as disabled.
    private val maxAgeInSeconds: Long = TimeUnit.SECONDS.convert(maxDeletionAgeInHours, TimeUnit.HOURS)

    private val logger = LoggerFactory.getLogger(DeletionCleaningScheduler::class.java)
    private val name = "DeletionCleaningThread"
    private val executorFactory: ThreadFactory = ThreadFactoryBuilder().setNameFormat("ThreadScheduledExecutor-$name-%d").build()
    // One named thread means runs never overlap; it is created even when cleaning is disabled, and
    // destroy shuts it down either way.
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(executorFactory)
    // Null exactly when cleaning is disabled.
    private val scheduledThread: ScheduledFuture<*>?

    init {
        if (maxAgeInSeconds <= 0) {
            logger.info("$name is deactivated in config via service.maxDeletionAge")
            scheduledThread = null
        } else {
            logger.info("Scheduling $name with maxDeletionAge $maxAgeInSeconds seconds")
            // first run after one minute, then hourly
            scheduledThread = executor.scheduleAtFixedRate(Runnable {
                // Catching here matters, because scheduleAtFixedRate runs a task no more once it
                // throws.
                try {
                    logger.info("Executing $name")
                    deletionService.removeOldDeletions(maxAgeInSeconds)
                } catch (ex: Exception) {
                    logger.error("Error while running $name", ex)
                }
            }, TimeUnit.MINUTES.toSeconds(1), TimeUnit.HOURS.toSeconds(1), TimeUnit.SECONDS)
        }
    }


    @PreDestroy
    fun destroy() {
        if (scheduledThread != null && !scheduledThread.isCancelled()) {
            logger.info("Cancelling $name")
            // Passing true interrupts a run already in progress.
            scheduledThread.cancel(true)
        }

        executor.shutdown()
    }
}
