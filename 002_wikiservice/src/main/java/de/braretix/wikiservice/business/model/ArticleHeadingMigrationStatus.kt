/*
 * Holds one article id together with the migration status recorded for it.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.MigrationStatus

/**
 * As a data class, two instances are equal only when both fields match.
 */
data class ArticleHeadingMigrationStatus(
    val articleId: ArticleId,
    val status: MigrationStatus,
)
