/*
 * Copies each field of a shared search SearchResult into a response object and attaches a parent
 * chosen by the caller, which may be null.
 */
package de.braretix.wikiservice.application.model

import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.SearchResult
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId

import io.swagger.v3.oas.annotations.media.Schema

import java.util.Date

data class SearchResultDto(
    val id: SearchableId,
    val app: JustApp,
    val type: SearchType,
    val name: String,
    @field:Schema(required = true)
    val parent: SearchResultParentDto?,
    val content: String,
    val modifyDate: Date,
    val additionalFields: Map<String, List<String>>,
    val searchableFields: Map<String, List<String>>,
    val highlightedFields: Map<String, List<String>>,
    val score: Double,
) {
    companion object {
        /**
         * Arguments are passed by position, so they must follow the constructor order; the three
         * map fields share one type, so swapping them would still compile.
         */
        fun SearchResult.toDto(parent: SearchResultParentDto?): SearchResultDto {
            return SearchResultDto(id, app, type, name, parent, content, modifyDate, additionalFields, searchableFields, highlightedFields, score)
        }
    }
}
