/*
 * Publishes an ArticleUpdatedEvent, not a deletion event, for each article id through the
 * ArticleService's publisher when invoked; the set prevents duplicate events for an id.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleUpdatedEvent

internal class PublishDeletedArticleUpdates(
    private val deletedArticles: Set<ArticleId>,
    private val service: ArticleService
) : () -> Unit {
    override fun invoke() {
        deletedArticles
            .forEach { service.applicationEventPublisher.publishEvent(ArticleUpdatedEvent(it)) }
    }
}
