package de.braretix.search.shared

import de.braretix.search.shared.kafka.SharedSearchObjectMapper
import de.braretix.search.shared.kafka.SolrIndexQueueMessage
import de.braretix.search.shared.model.SearchableId
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean
import org.springframework.kafka.annotation.KafkaListener

/**
 * Reads the index queue of the loader's app: loads the documents of the queued ids and sends them
 * to the search service, and deletes those whose entity is gone. Reindex requests are handed to
 * the loader, which queues the ids again.
 */
@ConditionalOnBean(SolrIndexDataLoader::class)
class SolrIndexHandler(
    private val solrIndexDataLoader: SolrIndexDataLoader,
    private val searchServiceInternalConnector: SearchServiceInternalConnector,
) {

    /**
     * Read by the listener's topics expression.
     */
    val topic: String = SolrIndexQueue.topicOf(solrIndexDataLoader.handledApp())

    /**
     * Records that cannot be read are logged and skipped, so one bad record never blocks the rest
     * of the batch. A failing load or search service call fails the batch, which the container's
     * error handler retries.
     */
    @KafkaListener(
        id = "solrIndexQueueConsumer",
        containerFactory = "solrIndexQueueConsumerFactory",
        topics = ["#{__listener.topic}"],
        idIsGroup = false
    )
    fun onIndexQueue(records: ConsumerRecords<String, String>) {
        val messages = records.mapNotNull { toMessage(it) }

        messages.filter { it.action == SolrIndexQueueMessage.Action.REINDEX }.forEach {
            solrIndexDataLoader.handleReindexForTypes(it.types, it.tenantId)
        }

        val ids = messages.filter { it.action == SolrIndexQueueMessage.Action.FULL_INDEX }.mapNotNull { it.id }.distinct()
        if (ids.isNotEmpty()) {
            indexFull(ids)
        }
    }

    /**
     * Also called by the app for the ids it indexes at once. A failing load or search service call
     * is thrown to the caller.
     */
    fun indexFull(ids: List<SearchableId>) {
        // A null result means nothing was loaded; ids left out of the map are not this loader's.
        val documents = solrIndexDataLoader.loadFullData(ids, LoaderContext()) ?: return

        val documentsToIndex = documents.values.filterNotNull()
        val idsToDelete = documents.filterValues { it == null }.keys.toList()
        if (documentsToIndex.isNotEmpty()) {
            searchServiceInternalConnector.indexSolrDocuments(documentsToIndex)
        }
        if (idsToDelete.isNotEmpty()) {
            searchServiceInternalConnector.deleteSolrDocuments(idsToDelete)
        }
        LOG.debug("Indexed {} and deleted {} search documents", documentsToIndex.size, idsToDelete.size)
    }

    private fun toMessage(record: ConsumerRecord<String, String>): SolrIndexQueueMessage? {
        // A value the deserializer failed on arrives as null.
        val value = record.value() ?: run {
            LOG.error("Skipping empty record at offset {} of {}-{}", record.offset(), record.topic(), record.partition())
            return null
        }
        return try {
            SharedSearchObjectMapper.readValue(value, SolrIndexQueueMessage::class.java)
        } catch (ex: Exception) {
            LOG.error("Skipping unreadable record at offset ${record.offset()} of ${record.topic()}-${record.partition()}: $value", ex)
            null
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(SolrIndexHandler::class.java)
    }
}
