package de.braretix.search.shared.model

/**
 * Field a search can be sorted by; without one the search service orders by relevance.
 */
enum class SortBy {
    MODIFY_DATE,
}
