package de.braretix.wikiservice.persistence.model

import java.time.Instant
import java.util.UUID

/**
 * Projection of a [DbArticleVersion] row without content and text content, for version lists.
 */
interface DbArticleVersionListItem {
    val id: UUID
    val versionNumber: Int
    val articleId: UUID
    val title: String
    val draft: Boolean
    val modifiedBy: Long
    val createdAt: Instant?
    val updatedAt: Instant?
}
