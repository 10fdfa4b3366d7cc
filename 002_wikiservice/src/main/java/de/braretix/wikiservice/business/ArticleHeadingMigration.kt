/*
 * Starts the article header migration once the application is ready, outside the test and openapi
 * profiles.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.ClusterPosition
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.annotation.Profile
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service

@Service
@Profile("!test & !openapi")
class ArticleHeadingMigration(
    @Value("\${service.clusterPosition}") private val clusterPosition: ClusterPosition,
    private val articleService: ArticleService,
) {

    @EventListener
    fun onApplicationEvent(event: ApplicationReadyEvent) {
        // Only an instance whose clusterPosition is PRIMARY runs the migration; every other
        // instance returns immediately.
        if (clusterPosition != ClusterPosition.PRIMARY) {
            return
        }

        articleService.migrateArticlesHeaders()
    }

}
