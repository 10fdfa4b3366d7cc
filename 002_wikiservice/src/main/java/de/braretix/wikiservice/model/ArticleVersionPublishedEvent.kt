package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

/**
 * The published version id is the event source; previousArticleVersionId is null on a first
 * publish, and sendNotification false means subscribers are not notified.
 */
data class ArticleVersionPublishedEvent(
    val id: ArticleVersionId,
    val previousArticleVersionId: ArticleVersionId?,
    val articleId: ArticleId,
    val title: String,
    val updater: ProfileId,
    val sendNotification: Boolean,
) : ApplicationEvent(id)
