package de.braretix.search.shared.model

/**
 * One page of search results; [totalCount] counts all hits, not only those in [results].
 */
data class SearchResponse(
    val totalCount: Long,
    val results: List<SearchResult>,
)
