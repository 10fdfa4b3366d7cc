package de.braretix.search.shared.model

/**
 * A document sent to the search service for indexing; [indexType] tells the service how to apply
 * it (full index or one of the atomic updates).
 */
interface JustSocialSolrDocument {
    val id: SearchableId
    val indexType: String
}
