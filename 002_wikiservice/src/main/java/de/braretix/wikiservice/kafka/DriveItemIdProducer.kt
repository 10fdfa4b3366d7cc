/*
 * Publishes wiki and article ids to a Kafka topic, keyed by the id. Deletions arrive as Spring
 * events and are sent with a null value, while syncAllItems sends every wiki and article with a
 * JSON body naming its tenant. Both paths go through send.
 */
package de.braretix.wikiservice.kafka

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.wikiservice.model.ArticleDeletedEvent
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.ArticleRepository
import de.braretix.wikiservice.persistence.WikiRepository

import org.apache.kafka.clients.producer.ProducerRecord
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

import tools.jackson.databind.json.JsonMapper

@Service
class DriveItemIdProducer(private val kafkaProducer: KafkaCleaningProducer<String, String?>?,
                          private val wikiRepository: WikiRepository,
                          private val articleRepository: ArticleRepository,
                          private val mapper: JsonMapper
) {
    /**
     * Runs off the publisher's thread; no DriveCreateItem is passed, so the record's value is
     * null.
     */
    @Async
    @EventListener
    open fun handleArticleDeletedEvent(evt: ArticleDeletedEvent) = send(evt.id)

    /**
     * Both repository reads happen in one transaction; all wikis are sent before any article.
     */
    @Transactional
    open fun syncAllItems() {
        wikiRepository.streamAllIdsAndTenantsOfAllWikis().forEach { send(WikiId(it.first), DriveCreateItem(TenantId(it.second).toString())) }
        articleRepository.streamAllIdsAndTenants().forEach { send(ArticleId(it.first), DriveCreateItem(TenantId(it.second).toString())) }
    }

    private fun send(itemId: ItemId, driveCreateItem: DriveCreateItem?= null) {
        // With a payload, the tenant is written as JSON, e.g. DriveCreateItem("t1") becomes
        // {"tenantId":"t1"}.
        val value = driveCreateItem?.let { mapper.writeValueAsString(it) }
        // Covers a missing producer and a send that returns null; either way only a warning is
        // logged.
        if (kafkaProducer?.send(ProducerRecord(TOPIC, itemId.toString(), value)) == null)
            LOG.warn("Kafka producer is not available. Drive item id will not be queued: $itemId")
    }

    private data class DriveCreateItem(val tenantId: String)

    companion object {
        /**
         * Shared by deletions and the full sync.
         */
        const val TOPIC = "just.items"
        private val LOG: Logger = LoggerFactory.getLogger(DriveItemIdProducer::class.java)
    }
}
