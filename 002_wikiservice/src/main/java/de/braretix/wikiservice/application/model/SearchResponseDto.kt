package de.braretix.wikiservice.application.model

/**
 * Nothing here ties totalCount to results.size; each is set independently.
 */
data class SearchResponseDto(
    /** The total number of results for this search. */
    val totalCount: Long,
    /** The list of results. */
    val results: List<SearchResultDto>,
)
