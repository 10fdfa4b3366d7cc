/*
 * Data record for one heading of an article, holding its UUID, owning article, text, sortOrder and
 * timestamps, with equality over all fields.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId

import java.time.Instant
import java.util.UUID

data class ArticleHeading(
    val id: UUID,
    val articleId: ArticleId,
    val text: String,               // heading text
    val sortOrder: Int,
    val createdAt: Instant,
    val updatedAt: Instant,
)
