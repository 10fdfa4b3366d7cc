/*
 * Publishes an ArticleUpdatedEvent for each article through the AncestorService's publisher when
 * invoked.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.ArticleUpdatedEvent
import de.braretix.wikiservice.persistence.model.Article

internal class PublishMovedArticleUpdates(
    private val updatedArticles: List<Article>,
    private val service: AncestorService
) : () -> Unit {
    override fun invoke() {
        // Articles without an id are skipped, and a list may repeat an article.
        updatedArticles
            .mapNotNull { it.id }
            .forEach { service.applicationEventPublisher.publishEvent(ArticleUpdatedEvent(it)) }
    }
}
