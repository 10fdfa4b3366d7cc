/*
 * Finds Drive media IDs referenced in article version content and hands them out for migration,
 * then writes the migrated IDs back into article content. On a primary node at startup, migrate()
 * pages through article versions created inside a stored time window, registers each file ID that
 * has no migration record yet, sends it to the producer and persists it. The migration status row
 * records progress and completion, so later starts resume or skip. updateDriveMediaIds() receives
 * old-to-new ID results, stores them on the migration records and rewrites the content of every
 * version of each affected article.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.kafka.DriveFileMigrationProducer
import de.braretix.wikiservice.kafka.model.DriveFileMigrationResult
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ClusterPosition
import de.braretix.wikiservice.persistence.ArticleVersionRepository
import de.braretix.wikiservice.persistence.DriveFileMigrationRepository
import de.braretix.wikiservice.persistence.MigrationStatusRepository
import de.braretix.wikiservice.persistence.model.DriveFileMigration
import de.braretix.wikiservice.persistence.model.MigrationState
import de.braretix.wikiservice.prosemirror.driveMediaIdsFromPMContent
import de.braretix.wikiservice.prosemirror.replaceDriveMediaIdsInPMContent

import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import jakarta.transaction.Transactional

import java.time.Instant

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service

@Service
class DriveFileMigrationService @Autowired constructor(
        val articleVersionRepository: ArticleVersionRepository,
        val driveFileMigrationRepository: DriveFileMigrationRepository,
        val migrationStatusRepository: MigrationStatusRepository,
        val driveFileMigrationProducer: DriveFileMigrationProducer,
        @param:Value("\${service.driveFileMigrationBatchSize:100}") private val driveFileMigrationBatchSize: Int,
        val clusterPosition: ClusterPosition,
        @field:PersistenceContext val entityManager: EntityManager
) {

    private val logger = LoggerFactory.getLogger(DriveFileMigrationService::class.java)

    /**
     * Only the primary cluster node runs the scan, so the same versions are not scanned and sent
     * by several nodes.
     */
    @EventListener(ApplicationReadyEvent::class)
    fun runAfterStart() {
        if (clusterPosition != ClusterPosition.PRIMARY) {
            return
        }
        migrate()
    }

    private fun migrate() {
        // Optional.get() throws if the status row is absent, so startup fails without it.
        val migration = migrationStatusRepository.findById(MIGRATION_ID).get()
        if (migration.status == MigrationState.FINISHED) {
            return
        }
        // The window is exclusive at both ends: below the status row's creation time (now if
        // unset) and above its last progress mark (epoch if unset). For example, with createdAt T
        // and updatedAt unset, versions in (epoch, T) are scanned; if a batch ends at version time
        // S, a restart scans (S, T).
        val before = migration.createdAt ?: Instant.now()
        val after = migration.updatedAt ?: Instant.EPOCH
        var page = PageRequest.of(0, driveFileMigrationBatchSize, Sort.by(Sort.Direction.ASC, "createdAt"))
        var pagedResult = articleVersionRepository.findAllByCreatedAtAfterAndCreatedAtBefore(after, before, page)
        while (!pagedResult.isEmpty) {
            val content = pagedResult.content
            // A version whose content cannot be parsed is logged and skipped rather than aborting
            // the whole run.
            val driveFileMigrations = content.flatMap { articleVersion ->
                try {
                    driveMediaIdsFromPMContent(articleVersion.content).map { driveFileId -> DriveFileMigration(driveFileId, null, ArticleId(articleVersion.articleId)) }
                } catch (ex: Exception) {
                    logger.error("Could not extract driveIds for ArticleVersion ${articleVersion.id}: ${ex.javaClass}")
                    emptyList()
                }
            }.associateBy { it.oldFileId }.values.toSet()
            if (driveFileMigrations.isNotEmpty()) {
                // Progress is recorded only for batches that yielded IDs.
                saveMigrations(driveFileMigrations)
                // The next start resumes after the last version of this batch, inside the window.
                migrationStatusRepository.setUpdatedAt(MIGRATION_ID, checkNotNull(content.last().createdAt))
            }
            // Only the page index advances; the window stays fixed for the whole loop.
            page = page.next()
            pagedResult = articleVersionRepository.findAllByCreatedAtAfterAndCreatedAtBefore(after, before, page)
        }
        // The row is marked finished, so later starts return early.
        migration.status = MigrationState.FINISHED
        migrationStatusRepository.saveAndFlush(migration)
    }

    private fun saveMigrations(driveFileMigrations: Set<DriveFileMigration>) {
        val driveFileIds = driveFileMigrations.map { it.oldFileId }.toSet()
        val existingMigrations = driveFileMigrationRepository.findByDriveFileIds(driveFileIds)
        // IDs already recorded, from earlier batches or runs, are dropped, so each file is sent
        // once.
        val newMigrations = driveFileMigrations.filter { m -> existingMigrations.none { it.oldFileId == m.oldFileId } }.toSet()
        // Messages are sent before the records are saved and flushed.
        driveFileMigrationProducer.sendDriveFileMigrations(newMigrations)
        driveFileMigrationRepository.saveAllAndFlush(newMigrations)
    }

    @Transactional
    fun updateDriveMediaIds(migrationResults: Set<DriveFileMigrationResult>) {
        // If a result set repeats an old ID, the last new ID wins.
        val idMapping = migrationResults.associate { it.oldFileId to it.newFileId }
        val migrationsMapping = driveFileMigrationRepository.findByDriveFileIds(idMapping.keys)
                .associateBy { it.oldFileId }
                .toMutableMap()
        // Results with no stored record get a new one that already carries the new ID.
        migrationResults.forEach { (articleId, oldFileId, newFileId) ->
            migrationsMapping.computeIfAbsent(oldFileId) { DriveFileMigration(oldFileId, newFileId, articleId) }
        }
        for (m in migrationsMapping.values) {
            // Any early return here leaves the whole call without saving or rewriting anything.
            val newFileId = idMapping[m.oldFileId] ?: return
            if (m.newFileId != null && m.newFileId != newFileId) {
                // if we already have a different mapping, give up
                return
            }
            m.newFileId = newFileId
        }
        driveFileMigrationRepository.saveAllAndFlush(migrationsMapping.values)
        val articleIds = migrationsMapping.values.map { it.articleId }.toSet()
        // All known mappings for the affected articles are used, not only this call's results, so
        // content is rewritten with every file already migrated for those articles.
        val migrationsForArticles = driveFileMigrationRepository.findByArticleIds(articleIds)
                .filter { it.newFileId != null }
                .associate { it.oldFileId to checkNotNull(it.newFileId) }
        // Every version of each article is rewritten, newest first, and the changes are flushed
        // together at the end inside the transaction.
        for (article in articleIds) {
            val stream = articleVersionRepository.findByArticleIdOrderByCreatedAtDesc(article.id)
            stream.forEach {
                it.content = replaceDriveMediaIdsInPMContent(it.content, migrationsForArticles)
                articleVersionRepository.save(it)
            }
        }
        articleVersionRepository.flush()
    }

    companion object {
        @Suppress("SpellCheckingInspection")
        private const val MIGRATION_ID = "DRIVE_FILES"
    }
}
