/*
 * Reports the article header migration as a health status. It is UP once articleService says all
 * headers are migrated and DOWN otherwise, with the boolean added as a detail.
 */
package de.braretix.wikiservice.business

import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status
import org.springframework.context.annotation.Profile
import org.springframework.stereotype.Service

@Service
@Profile("!test")
class ArticleHeadingMigrationHealthIndicator(
    private val articleService: ArticleService
) : AbstractHealthIndicator() {
    override fun doHealthCheck(builder: Health.Builder) {
        try {

            val isFullyMigrated = articleService.articlesHeadersFullyMigrated()
            val articlesHeadersMigrationStatus = if (isFullyMigrated) Status.UP else Status.DOWN
            builder.status(articlesHeadersMigrationStatus).withDetail("Migration Finished", isFullyMigrated)

        } catch (e: Exception) {
            builder.status(Status.DOWN).withDetail("error", e.message ?: "")
        }
    }
}
