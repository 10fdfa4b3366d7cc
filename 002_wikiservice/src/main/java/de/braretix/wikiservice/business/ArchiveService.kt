/*
 * Creates, removes and looks up archive records, converting between ArchiveId values and stored
 * DbArchive rows. Reads return the form produced by DbArchive.toArchive. As a refresh-scoped bean,
 * it is recreated when Spring Cloud refreshes configuration.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.model.Archive
import de.braretix.wikiservice.model.ArchiveId
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.ArchiveRepository
import de.braretix.wikiservice.persistence.model.DbArchive
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Instant
import java.util.Optional

/**
 * This service manages which items are archived. The actual archiving must be done by the items themselves.
 */
@Service
@RefreshScope
class ArchiveService (
    private val archiveRepository: ArchiveRepository
) {

    /**
     * @param archivedAt Defaults to the time the archive is created.
     */
    @Transactional
    fun create(itemId: ItemId, archivedBy: ProfileId, archivedAt: Instant = Instant.now()) =
        archiveRepository.saveAndFlush(DbArchive(
            ArchiveId().id,
            itemId.type(),
            itemId.id,
            archivedAt,
            archivedBy.id
        )).let {
            // The returned id is read back from the saved row. saveAndFlush writes immediately, so
            // database errors surface from this call rather than at commit.
            ArchiveId(it.id)
        }

    @Transactional
    fun remove(archiveId: ArchiveId) {
        archiveRepository.deleteById(archiveId.id)
    }

    @Transactional
    fun findById(archiveId: ArchiveId): Optional<Archive> =
        archiveRepository.findById(archiveId.id).map { DbArchive.toArchive(it) }

    /**
     * Ids without a stored row are simply absent, so the list can be shorter than the set.
     */
    @Transactional
    fun findByIds(archiveIds: Set<ArchiveId>): List<Archive> =
        archiveRepository.findAllById(archiveIds.map { it.id }).map { DbArchive.toArchive(it) }

}
