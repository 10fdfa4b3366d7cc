/*
 * Turns application change events into search reindex requests. Each affected id is published to a
 * Kafka topic read by the search index consumer, and a searchable form of the id is also queued on
 * SolrIndexQueue for a full index. The event handlers run asynchronously, and reindex performs the
 * same two steps for any set of ids.
 */
package de.braretix.wikiservice.search.update

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.search.shared.SolrIndexQueue
import de.braretix.wikiservice.business.AncestorService
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.ArticleCreatedEvent
import de.braretix.wikiservice.model.ArticleUpdatedEvent
import de.braretix.wikiservice.model.ChapterModifiedEvent
import de.braretix.wikiservice.model.WikiModifiedEvent
import de.braretix.wikiservice.model.WikiPermissionModifiedEvent
import de.braretix.wikiservice.util.toSearchableId

import org.apache.kafka.clients.producer.ProducerRecord
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.event.EventListener
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service

@Service
class UpdateSearchIndexProducer @Autowired constructor(
    private val kafkaProducer: KafkaCleaningProducer<String, String>,
    private val ancestorService: AncestorService,
    private val solrIndexQueue: SolrIndexQueue
) {

    @Async
    @EventListener
    fun handleWikiModified(evt: WikiModifiedEvent) {
        send(evt.id)
        solrIndexQueue.queueFullIndex(listOf(evt.id.toSearchableId()))
    }

    @Async
    @EventListener
    fun handleArticleCreated(evt: ArticleCreatedEvent) {
        send(evt.id)
        solrIndexQueue.queueFullIndex(listOf(evt.id.toSearchableId()))
    }

    @Async
    @EventListener
    fun handleArticleUpdated(evt: ArticleUpdatedEvent) {
        send(evt.id)
        solrIndexQueue.queueFullIndex(listOf(evt.id.toSearchableId()))
    }

    @Async
    @EventListener
    fun handleChapterModified(evt: ChapterModifiedEvent) {
        send(evt.id)
        solrIndexQueue.queueFullIndex(listOf(evt.id.toSearchableId()))
    }

    /**
     * Publishes the wiki and every id AncestorService returns as its descendant, yet queues only
     * the wiki's own id for a full index.
     */
    @Async
    @EventListener
    fun handleWikiPermissionModified(evt: WikiPermissionModifiedEvent) {
        (ancestorService.getDescendants(evt.id) + evt.id).forEach { send(it) }
        solrIndexQueue.queueFullIndex(listOf(evt.id.toSearchableId()))
    }

    /**
     * An empty set sends nothing and queues an empty list.
     */
    fun reindex(ids: Set<AbstractId>) {
        ids.forEach { send(it) }
        solrIndexQueue.queueFullIndex(ids.map { it.toSearchableId() })
    }

    /**
     * Key and value are both the id's string form, which the consumer splits on a comma.
     */
    private fun send(id: AbstractId) {
        kafkaProducer.send(ProducerRecord(TOPIC, id.toString(), id.toString()))
    }

    companion object {
        /**
         * Also referenced by the consumer's listener, so both sides always use the same topic
         * name.
         */
        const val TOPIC = "just.wiki-service.search.updateIndex"
    }

}
