/*
 * Consumes batches from just.tenants and acts only on tombstones. A null value with a
 * creation-time timestamp triggers deletion of the tenant's wikis through DeletionService, which
 * receives the record's creation instant. Records with a value are ignored. A failure on one
 * record is logged with its key, and only that record is skipped.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.util.filterAndLogDeserializationErrors
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.common.record.TimestampType
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Component
import java.time.Instant

@Component
class TenantsKafkaConsumer(
    private val deletionService: DeletionService,
) {
    @KafkaListener(
        id = "tenantsConsumer",
        containerFactory = "tenantsConsumerFactory",
        topics = [TOPIC],
        idIsGroup = false,
    )
    fun onTenantChanged(records: ConsumerRecords<TenantId, String>) {
        for (record in records.filterAndLogDeserializationErrors()) {
            try {
                // A tombstone record marks the tenant as removed
                if (record.value() == null && record.timestampType() === TimestampType.CREATE_TIME) {
                    // Only CREATE_TIME timestamps pass the check, so the instant passed on is the
                    // producer's creation time. Tombstones that carry another timestamp type are
                    // skipped entirely.
                    val recordCreatedAt = Instant.ofEpochMilli(record.timestamp())
                    // key()!! throws on a null key; the catch below logs it and skips the record.
                    deletionService.deleteWikisInTenant(record.key()!!, recordCreatedAt)
                }
            } catch (e: RuntimeException) {
                LOG.error(
                    "Failed to process TenantId changes with key = " +
                        record.key() +
                        ". Skip this record.",
                    e,
                )
            }
        }
    }

    companion object {
        const val TOPIC: String = "just.tenants"

        private val LOG: Logger = LoggerFactory.getLogger(TenantsKafkaConsumer::class.java)
    }
}
