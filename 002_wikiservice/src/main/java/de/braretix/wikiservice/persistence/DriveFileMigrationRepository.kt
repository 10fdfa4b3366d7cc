/*
 * Finds DriveFileMigration records by old file id or by article id; the set-based methods split
 * their input into lists of at most 1000 and run the derived IN query once per list, merging the
 * results into one set.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.persistence.model.DriveFileMigration
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface DriveFileMigrationRepository : JpaRepository<DriveFileMigration, String> {
    @Deprecated("Use {@link #findByDriveFileIds(ImmutableSet)} instead.")
    fun findByOldFileIdIn(ids: List<String>): List<DriveFileMigration>

    fun findByDriveFileIds(ids: Set<String>): Set<DriveFileMigration> {
        // For 2500 ids this runs three queries of 1000, 1000 and 500 ids; an empty set runs none
        // and returns an empty set.
        return ids.chunked(1000).flatMap { findByOldFileIdIn(it) }.toSet()
    }

    @Deprecated("Use {@link #findByArticleIds(ImmutableSet)} instead.")
    fun findByArticleIdIn(ids: List<ArticleId>): List<DriveFileMigration>

    fun findByArticleIds(ids: Set<ArticleId>): Set<DriveFileMigration> {
        return ids.chunked(1000).flatMap { findByArticleIdIn(it) }.toSet()
    }
}
