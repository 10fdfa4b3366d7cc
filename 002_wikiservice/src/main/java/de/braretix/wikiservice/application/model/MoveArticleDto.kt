/*
 * Wraps a single parent id, kept as a plain string rather than a typed id.
 */
package de.braretix.wikiservice.application.model

data class MoveArticleDto(
    val parentId: String
)
