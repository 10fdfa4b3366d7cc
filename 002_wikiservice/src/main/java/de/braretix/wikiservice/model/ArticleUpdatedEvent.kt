/*
 * Spring application event whose source is the updated article's id.
 */
package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

data class ArticleUpdatedEvent(
    val id: ArticleId,
) : ApplicationEvent(id)
