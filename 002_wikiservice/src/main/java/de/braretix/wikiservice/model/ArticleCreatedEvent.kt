/*
 * Spring application event whose source is the created article's id.
 */
package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

data class ArticleCreatedEvent(
    val id: ArticleId,
) : ApplicationEvent(id)
