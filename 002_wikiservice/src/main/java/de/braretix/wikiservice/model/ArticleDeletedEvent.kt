package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

/**
 * The deleted article's id doubles as the ApplicationEvent source.
 */
data class ArticleDeletedEvent(
    val id: ArticleId,
) : ApplicationEvent(id)
