/*
 * Receives batches of id strings from the search-update Kafka topic, turns each supported wiki,
 * chapter or article id into its AbstractId type and hands the whole batch to SolrService for
 * indexing. Records that fail deserialization or conversion are dropped from the batch rather than
 * stopping it.
 */
package de.braretix.wikiservice.search.update

import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.search.SolrService
import de.braretix.wikiservice.util.filterAndLogDeserializationErrors

import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Component

@Component
class UpdateSearchIndexConsumer @Autowired constructor(private val solrService: SolrService) {

    /**
     * The listener id is not used as the consumer group id, so the group comes from the configured
     * container factory.
     */
    @KafkaListener(
        id = "searchUpdateIndexConsumer",
        containerFactory = "searchUpdateIndexConsumerFactory",
        topics = [UpdateSearchIndexProducer.TOPIC],
        idIsGroup = false
    )
    /**
     * Makes one index call per poll batch; if every record is dropped, index still receives an
     * empty list.
     */
    fun onUpdateSearchIndex(records: ConsumerRecords<String, String>) {
        solrService.index(
            records
                .filterAndLogDeserializationErrors()
                .mapNotNull { toSupportedAbstractId(it.value()) })
    }

    /**
     * Accepts only values with exactly one comma: "A,B,C" splits into 3 parts and yields null. The
     * full original string, not just the second part, goes to the id constructor.
     */
    private fun toSupportedAbstractId(id: String): AbstractId? {
        val parts = id.split(",")
        if (parts.size != 2) {
            return null
        }

        try {
            // An unknown type name makes valueOf throw, which is caught below like any
            // RuntimeException from the constructors.
            when (IdType.valueOf(parts[0])) {
                IdType.WIKI_WIKI -> return WikiId(id)
                IdType.WIKI_CHAPTER -> return ChapterId(id)
                IdType.WIKI_ARTICLE -> return ArticleId(id)
                else -> return null
            }
        } catch (ex: RuntimeException) {
            LOG.error("Failed to convert '$id' to valid AbstractId. Skip this record.", ex)
        }

        return null
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(UpdateSearchIndexConsumer::class.java)
    }

}
