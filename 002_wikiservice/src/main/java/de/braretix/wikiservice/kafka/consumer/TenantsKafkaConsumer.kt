/*
 * Listens on the just.tenants topic and deletes a tenant's wikis when a tombstone for that tenant
 * arrives. The Kafka consumer is built in the companion object because the superclass constructor
 * needs it before any instance member exists. The base class receives that consumer and the single
 * topic, and it passes batches to process. For each record with a null value and a create-time
 * timestamp, the key becomes a TenantId, and the record's creation instant goes to
 * DeletionService.
 */
package de.braretix.wikiservice.kafka.consumer

import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.kafka.AbstractKafkaConsumer
import de.braretix.wikiservice.kafka.KafkaConsumerContext
import de.braretix.wikiservice.model.TenantId
import java.time.Instant
import java.util.Properties
import kotlin.collections.setOf
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.record.TimestampType
import org.apache.kafka.common.serialization.StringDeserializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Component("legacyTenantsKafkaConsumer")
class TenantsKafkaConsumer @Autowired constructor(
    @param:Value("\${kafka.bootstrapServers:localhost:9092}") private val bootstrapServers: String,
    @param:Value("\${kafka.consumerMaxChunkSize:100}") private val maxChunkSize: Int,
    private val deletionService: DeletionService
) : AbstractKafkaConsumer<String, String>(createConsumer(bootstrapServers, maxChunkSize), setOf(topic)) {

    private val logger = LoggerFactory.getLogger(TenantsKafkaConsumer::class.java)

    override fun process(records: ConsumerRecords<String, String>, context: KafkaConsumerContext) {
        for (r in records) {
            try {
                // a record without value marks a deleted tenant
                if (r.value() == null && r.timestampType() === TimestampType.CREATE_TIME) {
                    // The timestamp is in epoch milliseconds, so 1500 becomes 1.5 seconds after
                    // the epoch.
                    val recordCreatedAt = Instant.ofEpochMilli(r.timestamp())
                    val tenantId = TenantId(r.key())
                    deletionService.deleteWikisInTenant(tenantId, recordCreatedAt)
                }
            } catch (e: RuntimeException) {
                logger.error("Failed to process TenantId changes with key = ${r.key()}. Skip this record.", e)
            }
        }
    }

    override fun getLog(): Logger = logger

    companion object {
        const val topic = "just.tenants"

        fun createConsumer(bootstrapServers: String, maxChunkSize: Int): Consumer<String, String> {
            val config = Properties()
            config["client.id"] = "just.wiki-service.tenantsConsumer"
            config["group.id"] = "just.wiki-service.tenantsConsumer"
            config["bootstrap.servers"] = bootstrapServers
            // Offsets are never committed automatically. With earliest reset, a group that has no
            // stored offset starts at the oldest retained record, so old tombstones are read
            // again.
            config["enable.auto.commit"] = "false"
            config["auto.offset.reset"] = "earliest"
            // Caps each poll at maxChunkSize records, which is 100 by default.
            config["max.poll.records"] = maxChunkSize

            return KafkaConsumer(config, StringDeserializer(), StringDeserializer())
        }
    }
}
