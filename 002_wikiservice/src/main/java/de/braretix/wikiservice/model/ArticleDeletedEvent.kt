package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

/**
 * The deleted article's id doubles as the ApplicationEvent source. articleVersionIds are the ids
 * of its versions, read before they were deleted.
 */
data class ArticleDeletedEvent(
    val id: ArticleId,
    val articleVersionIds: List<ArticleVersionId> = emptyList(),
) : ApplicationEvent(id)
