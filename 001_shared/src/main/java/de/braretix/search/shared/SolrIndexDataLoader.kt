package de.braretix.search.shared

import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialMetadataAtomicUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId

/**
 * Loads the search documents of one app. The index handler calls it for the ids read from the
 * app's index queue.
 */
interface SolrIndexDataLoader {

    fun getVersion(): String

    fun handledApp(): JustApp

    fun handlerTypes(): List<SearchType>

    /**
     * Queues all ids of the given types for a full index; a null tenantId means all tenants.
     */
    fun handleReindexForTypes(types: Set<SearchType>, tenantId: TenantId?)

    /**
     * A null document under an id means the entity no longer exists; ids the loader does not
     * handle may be left out of the map.
     */
    fun loadFullData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialFullUpdateSolrDocument?>?

    fun loadMetaData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument?>?

    fun loadContentData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialContentAtomicUpdateSolrDocument?>?
}
