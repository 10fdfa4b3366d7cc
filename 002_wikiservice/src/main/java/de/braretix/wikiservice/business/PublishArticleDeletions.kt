/*
 * Publishes one ArticleDeletedEvent per article id through the ArticleService's event publisher
 * when invoked; the set keeps each id to one event.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.ArticleDeletedEvent
import de.braretix.wikiservice.model.ArticleId

internal class PublishArticleDeletions(
    private val articlesToDelete: Set<ArticleId>,
    private val service: ArticleService
) : () -> Unit {
    override fun invoke() {
        articlesToDelete.forEach { service.applicationEventPublisher.publishEvent(ArticleDeletedEvent(it)) }
    }
}
