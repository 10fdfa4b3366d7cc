package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.persistence.DeletionRepository
import de.braretix.wikiservice.persistence.model.DbDeletion
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Instant
import java.util.UUID

/**
 * Records deletions and purges soft-deleted content. The id of a deletion is the deletionId that the
 * flagged wikis, chapters and articles carry.
 */
@Service
class DeletionService(
    private val deletionRepository: DeletionRepository,
    private val wikiService: WikiService,
    private val chapterService: ChapterService,
    private val articleService: ArticleService,
) {

    /**
     * @param deletedAt Defaults to the time the deletion is recorded.
     */
    @Transactional
    fun create(itemId: ItemId, deletedBy: ProfileId, deletedAt: Instant = Instant.now()): DeletionId =
        deletionRepository.saveAndFlush(
            DbDeletion(
                UUID.randomUUID(),
                itemId.type(),
                itemId.id,
                deletedAt,
                deletedBy.id
            )
        ).let { DeletionId(it.id) }

    /**
     * Soft-deletes every wiki of the tenant, each under its own deletion dated [deletedAt] and
     * recorded in the name of the wiki's last editor (no user deletes a tenant).
     */
    @Transactional
    fun deleteWikisInTenant(tenantId: TenantId, deletedAt: Instant) {
        wikiService.findWikisByTenant(tenantId).forEach { wiki ->
            wikiService.delete(wiki.id, create(wiki.id, wiki.modifiedBy, deletedAt))
        }
    }

    /**
     * Removes for good everything deleted more than [maxAgeSeconds] ago, then the deletions
     * themselves.
     */
    @Transactional
    fun removeOldDeletions(maxAgeSeconds: Long) {
        val deletions = deletionRepository.findAllByDeletedAtBefore(Instant.now().minusSeconds(maxAgeSeconds))
        if (deletions.isEmpty()) {
            return
        }
        val deletionIds = deletions.map { DeletionId(it.id) }.toSet()
        articleService.removeDeletedArticles(deletionIds)
        chapterService.removeDeletedChapters(deletionIds)
        wikiService.removeDeletedWikis(deletions)
        deletionRepository.deleteAll(deletions)
    }
}
