/*
 * Holds an article's id, version id, title and draft flag together.
 */
package de.braretix.wikiservice.persistence.model

import java.util.UUID

data class ArticleTitleAndDraftStatus(
  val articleId: UUID,
  val articleVersionId: UUID,
  val title: String,
  val isDraft: Boolean,
)
