package de.braretix.wikiservice.search

import de.braretix.search.shared.LoaderContext
import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.SolrIndexDataLoader
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.util.toSearchableId
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Service

/**
 * Indexes wikis, chapters and articles in the search service: their documents are loaded by the app's
 * [SolrIndexDataLoader] and sent to the search service; ids whose entity is gone are deleted from the index.
 * Without a loader (profiles test and openapi) nothing is indexed.
 */
@Service
class SolrService(
    private val solrIndexDataLoader: ObjectProvider<SolrIndexDataLoader>,
    private val searchServiceInternalConnector: SearchServiceInternalConnector,
) {

    /**
     * A failing load or search service call is thrown, so the listener's error handler retries the batch.
     */
    fun index(ids: List<AbstractId>) {
        val loader = solrIndexDataLoader.ifAvailable ?: return
        val searchableIds = ids.map { it.toSearchableId() }.distinct()
        if (searchableIds.isEmpty()) {
            return
        }

        val documents = loader.loadFullData(searchableIds, LoaderContext()) ?: return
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

    companion object {
        private val LOG = LoggerFactory.getLogger(SolrService::class.java)
    }
}
