// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client

import de.braretix.permission.client.kafka.WaitForOffsetException
import de.braretix.permission.client.rest.PermissionStore
import java.time.Clock
import java.time.Duration
import java.time.Instant
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.TopicPartition

/**
 * Tells whether the permission service has processed a published record, so that a permission check after a write
 * sees the write. [timeout] bounds the wait for each publish.
 */
class PermissionOffsetChecker internal constructor(private val store: PermissionStore, internal val timeout: Duration) {

    /** Blocks until the record of [metadata] is processed; throws [WaitForOffsetException] after [deadline]. */
    internal fun awaitProcessed(metadata: RecordMetadata, deadline: Instant, clock: Clock) {
        val partition = TopicPartition(metadata.topic(), metadata.partition())
        while (!store.hasProcessed(partition, metadata.offset())) {
            if (clock.instant().isAfter(deadline)) {
                throw WaitForOffsetException("The permission service has not processed $partition@${metadata.offset()} in time")
            }
            try {
                Thread.sleep(POLL_MILLIS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw WaitForOffsetException("Interrupted while waiting for $partition@${metadata.offset()}", e)
            }
        }
    }

    private companion object {
        private const val POLL_MILLIS = 20L
    }
}
