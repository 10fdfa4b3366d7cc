package de.braretix.wikiservice.search

import de.braretix.search.shared.SolrIndexDataLoader
import de.braretix.search.shared.SolrIndexHandler
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.util.toSearchableId
import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Service

/**
 * Indexes wikis, chapters and articles in the search service through the shared index handler: their documents are
 * loaded by the app's [SolrIndexDataLoader] and sent to the search service; ids whose entity is gone are deleted from
 * the index. Without a loader (and so without a handler: profiles test and openapi) nothing is indexed.
 */
@Service
class SolrService(
    private val solrIndexHandler: ObjectProvider<SolrIndexHandler>,
) {

    /**
     * A failing load or search service call is thrown, so the listener's error handler retries the batch.
     */
    fun index(ids: List<AbstractId>) {
        val handler = solrIndexHandler.ifAvailable ?: return
        val searchableIds = ids.map { it.toSearchableId() }.distinct()
        if (searchableIds.isEmpty()) {
            return
        }
        handler.indexFull(searchableIds)
    }
}
