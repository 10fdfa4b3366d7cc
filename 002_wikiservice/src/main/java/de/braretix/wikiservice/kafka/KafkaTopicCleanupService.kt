/*
 * On application startup, lists the broker's topics through a short-lived admin client and deletes
 * those whose names appear in TOPICS_TO_CLEANUP. The Spring bean is created when the property
 * just.kafka.enabled is missing or equals true. The work runs once, triggered by
 * ApplicationReadyEvent. Admin settings come from the injected KafkaProperties. Interrupted,
 * failed or timed-out listing is logged rather than thrown, so startup carries on.
 */
package de.braretix.wikiservice.kafka

import org.apache.kafka.clients.admin.KafkaAdminClient
import org.apache.kafka.clients.admin.TopicListing
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

@Service
@ConditionalOnProperty(prefix = "just.kafka", name = ["enabled"], havingValue = "true", matchIfMissing = true)
class KafkaTopicCleanupService(private val kafkaProperties: KafkaProperties) {
    /**
     * Runs once, after the application context has published ApplicationReadyEvent.
     */
    @EventListener(ApplicationReadyEvent::class)
    fun deleteOldTopics() {
        val config = kafkaProperties.buildAdminProperties()
        try {
            // use closes the admin client when the block ends, whether it returns normally or
            // throws.
            KafkaAdminClient.create(config).use { adminClient ->
                val result = adminClient.listTopics()
                // Blocks for up to LISTING_TIMEOUT seconds waiting for the listing; a slower
                // broker raises TimeoutException, which is caught below. Only names that are also
                // in TOPICS_TO_CLEANUP pass the filter.
                val existingTopics: List<String> =
                    result.listings()
                        .get(LISTING_TIMEOUT.toLong(), TimeUnit.SECONDS)
                        .stream()
                        .map(TopicListing::name)
                        .filter { topic: String -> TOPICS_TO_CLEANUP.contains(topic) }
                        .toList()

                // When no listed topic matches, no delete request is sent and nothing is logged.
                if (existingTopics.isNotEmpty()) {
                    LOG.info("Will delete the following old topics: $existingTopics")
                    adminClient.deleteTopics(existingTopics)
                    LOG.info("Topics deleted successfully")
                }
            }
        } catch (e: InterruptedException) {
            LOG.error("Error when trying to delete old topic", e)
        } catch (e: ExecutionException) {
            LOG.error("Error when trying to delete old topic", e)
        } catch (e: TimeoutException) {
            LOG.error("Error when trying to delete old topic", e)
        }
    }

    companion object {
        /**
         * Seconds, widened to Long for the Future.get call.
         */
        private const val LISTING_TIMEOUT = 10

        /**
         * Topics no longer in use. just.wiki-service.search.updateIndex is not one of them: KafkaTopicConfiguration
         * creates it, UpdateSearchIndexProducer writes it and UpdateSearchIndexConsumer reads it.
         */
        private val TOPICS_TO_CLEANUP = listOf<String>(
        )

        private val LOG: Logger = LoggerFactory.getLogger(KafkaTopicCleanupService::class.java)
    }
}
