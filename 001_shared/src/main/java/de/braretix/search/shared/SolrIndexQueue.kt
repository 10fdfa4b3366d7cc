package de.braretix.search.shared

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.search.shared.kafka.SharedSearchObjectMapper
import de.braretix.search.shared.kafka.SolrIndexQueueMessage
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import java.util.Locale
import org.apache.kafka.clients.producer.ProducerRecord
import org.slf4j.LoggerFactory

/**
 * Queues index requests on the index queue topic of an app, which that app's index handler reads.
 * Nothing is queued while next search is disabled.
 */
class SolrIndexQueue(
    private val kafkaProducer: KafkaCleaningProducer<String, String>,
    private val searchConfigProvider: SearchConfigProvider,
) {

    /**
     * Each id goes to the queue of its own type's app.
     */
    fun queueFullIndex(ids: List<SearchableId>) {
        ids.groupBy { it.type }.forEach { (type, idsOfType) -> queueFullIndex(idsOfType, type) }
    }

    /**
     * One record per id, keyed by its canonical id so requests for one id stay in one partition.
     * The send is asynchronous; a failed send is only logged.
     */
    fun queueFullIndex(ids: List<SearchableId>, type: SearchType) {
        if (ids.isEmpty()) {
            return
        }
        if (!searchConfigProvider.nextSearchEnabled) {
            LOG.debug("Next search is disabled, {} ids of type {} are not queued", ids.size, type)
            return
        }

        val topic = topicOf(type.app)
        ids.forEach { id ->
            val message = SharedSearchObjectMapper.writeValueAsString(SolrIndexQueueMessage.fullIndex(id))
            kafkaProducer.send(ProducerRecord(topic, id.toCanonicalId(), message)) { _, exception ->
                if (exception != null) {
                    LOG.error("Error while queueing full index of $id on $topic", exception)
                }
            }
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(SolrIndexQueue::class.java)

        const val TOPIC_PREFIX = "just.search-service.index.queue."

        /**
         * e.g. "just.search-service.index.queue.wiki"; the ROOT locale keeps the name independent
         * of the JVM default locale.
         */
        fun topicOf(app: JustApp): String = TOPIC_PREFIX + app.name.lowercase(Locale.ROOT)
    }
}
