/*
 * Publishes an ArticleUpdatedEvent for each article in the set through the ArticleService's event
 * publisher when invoked.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.exceptions.ArticleNotFoundException
import de.braretix.wikiservice.model.ArticleUpdatedEvent
import de.braretix.wikiservice.persistence.model.Article

internal class PublishWikiArticleUpdates(
    private val deletedArticles: Set<Article>,
    private val service: ArticleService
) : () -> Unit {
    override fun invoke() {
        // A null article id throws ArticleNotFoundException, which stops the loop after any events
        // already published.
        deletedArticles
            .forEach { service.applicationEventPublisher.publishEvent(ArticleUpdatedEvent(it.id ?: throw ArticleNotFoundException())) }
    }
}
