/*
 * Reads the heading migration states of articles: batches of rows still pending, and counts by
 * state.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.model.MigrationStatus
import de.braretix.wikiservice.persistence.model.DbArticleHeadingMigrationStatus

import java.util.UUID

import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository

@Repository
interface ArticleHeadingMigrationRepository : JpaRepository<DbArticleHeadingMigrationStatus, UUID> {

    /**
     * Pageable sets the batch size; the query has no ORDER BY, so rows come in database order
     * unless the Pageable carries a sort.
     */
    @Query("SELECT s FROM DbArticleHeadingMigrationStatus s WHERE s.status = de.braretix.wikiservice.model.MigrationStatus.PENDING")
    fun findByStatusIsPending(pageable: Pageable): List<DbArticleHeadingMigrationStatus>

    fun countByStatus(status: MigrationStatus): Int
}
