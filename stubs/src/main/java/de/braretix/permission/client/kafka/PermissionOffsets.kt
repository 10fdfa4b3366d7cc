// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.kafka

import de.braretix.permission.client.PermissionOffsetChecker
import java.time.Clock
import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.apache.kafka.clients.producer.RecordMetadata

/**
 * The handle a permission producer returns: the records it sent, to be awaited until the permission service has
 * processed them, at most until the checker's timeout after publishing.
 */
class PermissionOffsets internal constructor(
    private val sends: List<Future<RecordMetadata>>,
    private val checker: PermissionOffsetChecker,
    private val clock: Clock,
) {
    private val deadline = clock.instant().plus(checker.timeout)

    /** Blocks until every record is processed; throws [WaitForOffsetException] on failure or timeout. */
    fun await() {
        for (send in sends) {
            val remaining = Duration.between(clock.instant(), deadline).toMillis().coerceAtLeast(0)
            val metadata = try {
                send.get(remaining, TimeUnit.MILLISECONDS)
            } catch (e: ExecutionException) {
                throw WaitForOffsetException("Sending a permission record failed", e.cause ?: e)
            } catch (e: TimeoutException) {
                throw WaitForOffsetException("Sending a permission record timed out", e)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw WaitForOffsetException("Interrupted while sending a permission record", e)
            }
            checker.awaitProcessed(metadata, deadline, clock)
        }
    }
}
