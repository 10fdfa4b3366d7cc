package de.braretix.search.shared.model

import java.util.Date

/**
 * One hit of a search.
 */
data class SearchResult(
    val id: SearchableId,
    val parentId: SearchableId? = null,
    val app: JustApp,
    val type: SearchType,
    val name: String,
    val content: String,
    val modifyDate: Date,
    val additionalFields: Map<String, List<String>> = emptyMap(),
    val searchableFields: Map<String, List<String>> = emptyMap(),
    val highlightedFields: Map<String, List<String>> = emptyMap(),
    val score: Double,
)
