// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.kafka

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.permission.client.PermissionOffsetChecker
import java.time.Clock
import java.util.Optional
import org.apache.kafka.clients.producer.ProducerRecord

/** Writes items to [PermissionTopics.ITEMS]. */
class PermissionItemKafkaProducer(
    private val producer: KafkaCleaningProducer<String, String>,
    private val offsetChecker: PermissionOffsetChecker,
    private val clock: Clock,
) : PermissionItemProducer {

    override fun publishItem(itemId: String, parentId: Optional<String>): PermissionOffsets =
        send(itemId, parentId.orElse(""))

    override fun publishDeletedItem(itemId: String): PermissionOffsets = send(itemId, null)

    override fun republish(itemType: String, block: () -> Unit) {
        producer.republish(PermissionTopics.ITEMS, { it.substringBefore(',') == itemType }, block)
    }

    private fun send(itemId: String, parentId: String?): PermissionOffsets =
        PermissionOffsets(listOf(producer.send(ProducerRecord(PermissionTopics.ITEMS, itemId, parentId))), offsetChecker, clock)
}
