package de.braretix.wikiservice.application.model

import de.braretix.search.shared.model.SearchType

/**
 * The parent of a search result; id is its canonical id, e.g. "WIKI_CHAPTER,<uuid>".
 */
data class SearchResultParentDto(
    val id: String,
    val name: String,
    val type: SearchType,
)
