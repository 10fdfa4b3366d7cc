/*
 * Spring Data JPA repository for wiki articles, covering lookup, counting, soft deletion, moving
 * and streaming. An article is soft-deleted when deletionId is set, and archived when archiveId is
 * set. Most default methods split their id sets into chunks of at most 1000 and call a deprecated
 * derived or JPQL query once per chunk. Those results are then merged, grouped by parent or turned
 * into maps. Deletion runs in two steps: bulk updates stamp a shared deletionId on articles, and
 * deleteAllByDeletionIds later removes every row carrying one of the given deletion ids.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.application.model.ArchivedStatus
import de.braretix.wikiservice.application.model.ArticleWithTitleDto
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.persistence.model.DbArticle
import de.braretix.wikiservice.util.parentIdOf

import jakarta.persistence.QueryHint

import java.util.UUID
import java.util.stream.Stream

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.jpa.repository.QueryHints
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
interface ArticleRepository : DeletionFlagRepository<DbArticle, UUID> {

    /**
     * Derived query that also returns soft-deleted articles; the next method is the variant that
     * excludes them.
     */
    fun findAllByWikiId(wikiId: UUID): Set<DbArticle>

    fun findAllByWikiIdAndDeletionIdIsNull(wikiId: UUID): Set<DbArticle>

    /**
     * Picks each article's newest version through the correlated max(createdAt) subquery, so the
     * title is the latest one. Only articles that are not deleted and that the subscriber marked
     * as FAVORITE or FAVORITE_WITH_NOTIFICATIONS are returned.
     */
    @Query(
        value = "SELECT new de.braretix.wikiservice.application.model.ArticleWithTitleDto(a.id, a.wikiId, a.parentId, a.parentType, av.title) " +
                "FROM DbArticle a " +
                "INNER JOIN DbSubscription s ON (a.id = s.itemId AND s.itemType = 'WIKI_ARTICLE') " +
                "INNER JOIN DbArticleVersion av ON (a.id = av.articleId) " +
                "WHERE av.createdAt IN  (SELECT max(al.createdAt) FROM DbArticleVersion al WHERE al.articleId = av.articleId) " +
                "AND s.subscriptionState IN ('FAVORITE', 'FAVORITE_WITH_NOTIFICATIONS') " +
                "AND s.subscriber = :subscriber AND a.deletionId is null"
    )
    /**
     * Paging applies to the joined DTO rows, not to DbArticle entities.
     */
    fun findAllBySubscriber(@Param("subscriber") subscriberId: Long, pageable: Pageable): Page<ArticleWithTitleDto>

    /**
     * Do not use this function directly.
     * Use [findByIds] instead
     */
    @Deprecated(message = "Do not use this function directly. Use {@link #findByIds(Set)} instead.")
    fun findByDeletionIdIsNullAndIdIn(ids: List<UUID>): List<DbArticle>
    /**
     * Chunking keeps each IN list at 1000 ids or fewer; for example, 2500 ids give three queries
     * of 1000, 1000 and 500, and their lists are concatenated. Deleted articles are left out, and
     * unknown ids simply yield nothing.
     */
    fun findByIds(articleIds: Set<UUID>) = articleIds.chunked(1000).flatMap { findByDeletionIdIsNullAndIdIn(it) }

    /**
     * Use [findByParentIds] instead.
     */
    @Deprecated(message = "Use {@link #findByParentIds(Set)} instead.")
    fun findByDeletionIdIsNullAndParentIdIn(parentIds: List<UUID>): List<DbArticle>

    /**
     * Use [findByParentIds] instead.
     */
    @Deprecated(message = "Use {@link #findByParentIds(Set)} instead.")
    fun findByDeletionIdIsNullAndParentIdInAndArchiveIdIsNull(parentIds: List<UUID>): List<DbArticle>

    /**
     * Use [findByParentIds] instead.
     */
    @Deprecated(message = "Use {@link #findByParentIds(Set)} instead.")
    fun findByDeletionIdIsNullAndParentIdInAndArchiveIdIsNotNull(parentIds: List<UUID>): List<DbArticle>

    /**
     * Use [findAllByParentIds] instead.
     */
    @Deprecated(message = "Use {@link #findAllByParentIds(Set)} instead.")
    fun findByParentIdIn(parentIds: List<UUID>): List<DbArticle>

    /**
     * Leaves out deleted articles and filters on archiveId according to archivedStatus. The result
     * is keyed by parentIdOf(parentId, parentType), so parents without matching articles have no
     * entry. Since the input is a Set, each parent id sits in one chunk only, and groupBy still
     * merges lists that span chunks.
     */
    fun findByParentIds(parentIds: Set<UUID>, archivedStatus: ArchivedStatus = ArchivedStatus.BOTH) =
        parentIds.chunked(1000).flatMap {
            // The archivedStatus choice is made once per chunk, and every chunk uses the same
            // branch.
            when (archivedStatus) {
                ArchivedStatus.ARCHIVED -> findByDeletionIdIsNullAndParentIdInAndArchiveIdIsNotNull(it)
                ArchivedStatus.UNARCHIVED -> findByDeletionIdIsNullAndParentIdInAndArchiveIdIsNull(it)
                ArchivedStatus.BOTH -> findByDeletionIdIsNullAndParentIdIn(it)
            }
        }.groupBy { parentIdOf(it.parentId, it.parentType) }


    /**
     * Same chunking and grouping as findByParentIds, but deleted articles are also included.
     */
    fun findAllByParentIds(parentIds: Set<UUID>): Map<ParentId, List<DbArticle>> =
        parentIds.chunked(1000)
            .flatMap { findByParentIdIn(it) }
            .groupBy { parentIdOf(it.parentId, it.parentType) }

    /**
     * Do not use this function directly.
     * Use [deleteAllByParentIds] instead
     */
    @Deprecated(message = "Do not use this function directly. Use {@link #deleteAllByParentIds(Set, DeletionId)} instead.")
    @Modifying
    @Query(
        """
            UPDATE DbArticle a
            SET a.deletionId = :deletionId
            WHERE a.deletionId is null
            AND a.parentId IN :parentIds
        """
    )
    /**
     * Only rows whose deletionId is still null are stamped, so an article deleted earlier keeps
     * its original deletion id.
     */
    fun markArticlesByParentIdAsDeleted(
        @Param("parentIds") parentIds: List<UUID>,
        @Param("deletionId") deletionId: UUID
    )

    @Transactional
    fun deleteAllByParentIds(parentIds: Set<UUID>, deletionId: UUID): Set<UUID> {
        // Each chunk runs as a separate bulk update inside the one transaction opened by
        // @Transactional.
        parentIds.chunked(1000).forEach { markArticlesByParentIdAsDeleted(it, deletionId) }
        // Returns the ids of every article carrying deletionId, including any stamped with the
        // same id by earlier calls, and not only those updated here.
        return findAllByDeletionIds(setOf(deletionId)).map { it.id }.toSet()
    }

    /**
     * Do not use this function directly.
     * Use [countByWikiIds] instead
     */
    @Deprecated(message = "Do not use this function directly. Use {@link #countByWikiIds(Set)} instead.")
    @Query(
        """
       SELECT new kotlin.Pair(a.wikiId, count(a))
       FROM DbArticle a
       WHERE a.wikiId in :wikiIds
       AND a.deletionId is null
       AND a.archiveId is null
       GROUP BY a.wikiId
    """
    )
    /**
     * GROUP BY gives one row per wiki that has at least one live, unarchived article.
     */
    fun countByWikiIdIn(@Param("wikiIds") wikiIds: List<UUID>): List<Pair<UUID, Long>>
    /**
     * Wikis without such articles are missing from the map rather than mapped to zero. Each wiki
     * id falls in exactly one chunk, so toMap never sees a duplicate key.
     */
    fun countByWikiIds(wikiIds: Set<UUID>): Map<UUID, Long> =
        wikiIds.chunked(1000).flatMap { countByWikiIdIn(it) }.toMap()

    /**
     * Do not use this function directly.
     * Use [countByWikiIds] instead
     */
    @Deprecated(message = "Do not use this function directly. Use {@link #countByWikiIds(Set)} instead.")
    @Query(
        """
       SELECT new kotlin.Pair(a.wikiId, count(a))
       FROM DbArticle a
       WHERE a.wikiId in :wikiIds
       AND a.deletionId is null
       AND a.archiveId is not null
       GROUP BY a.wikiId
    """
    )
    fun countArchivedByWikiIdIn(@Param("wikiIds") wikiIds: List<UUID>): List<Pair<UUID, Long>>
    /**
     * Same as countByWikiIds, but it counts only archived, non-deleted articles.
     */
    fun countArchivedByWikiIds(wikiIds: Set<UUID>): Map<UUID, Long> =
        wikiIds.chunked(1000).flatMap { countArchivedByWikiIdIn(it) }.toMap()

    /**
     * Counts live, unarchived articles under the given parent ids in a single query over the whole
     * set.
     */
    @Query("SELECT COUNT(*) FROM DbArticle a WHERE a.parentId IN :chapterIds AND a.deletionId is null AND a.archiveId is null")
    fun countByParentIds(@Param("chapterIds") chapterIds: Set<UUID>): Long

    @Query("SELECT COUNT(*) FROM DbArticle a WHERE a.parentId IN :chapterIds AND a.deletionId is null AND a.archiveId is not null")
    fun countArchivedByParentIds(@Param("chapterIds") chapterIds: Set<UUID>): Long

    /**
     * Do not use this function directly.
     * Use [deleteAllByWikiId] instead
     */
    @Deprecated(message = "Do not use this function directly. Use {@link #deleteAllByWikiId(WikiId, DeletionId)} instead.")
    @Modifying
    @Query(
        """
            UPDATE DbArticle a
            SET a.deletionId = :deletionId
            WHERE a.deletionId is null
            AND a.wikiId = :wikiId
        """
    )
    /**
     * As with the parent-id variant, articles that already have a deletionId are not changed.
     */
    fun markArticlesByWikiIdAsDeleted(@Param("wikiId") wikiId: UUID, @Param("deletionId") deletionId: UUID)

    @Transactional
    fun deleteAllByWikiId(wikiId: UUID, deletionId: UUID): Set<DbArticle> {
        // The mark step must run first so that the following lookup by deletionId finds the rows
        // it just stamped.
        markArticlesByWikiIdAsDeleted(wikiId, deletionId)
        return findAllByDeletionIds(setOf(deletionId))
    }

    /**
     * Do not use this function directly.
     * Use [deleteAllByDeletionIds] instead
     */
    @Deprecated(message = "Do not use this function directly. Use {@link #deleteAllByDeletionIds(Set)} instead.")
    fun findAllByDeletionIdIn(deletionIds: List<UUID>): Set<DbArticle>

    /**
     * A row can match only one deletion id, so toSet merges the chunk results without loss.
     */
    @Transactional
    fun findAllByDeletionIds(deletionIds: Set<UUID>): Set<DbArticle> =
        deletionIds.chunked(1000).flatMap { findAllByDeletionIdIn(it) }.toSet()

    /**
     * Do not use this function directly.
     * Use [deleteAllByDeletionIds] instead
     */
    @Deprecated(message = "Do not use this function directly. Use {@link #deleteAllByDeletionIds(Set)} instead.")
    fun deleteAllByDeletionIdIn(deletionIds: List<UUID>)

    @Transactional
    fun deleteAllByDeletionIds(deletionIds: Set<UUID>) {
        // Hard-deletes every article carrying any of the given deletion ids, one chunk of 1000 or
        // fewer at a time.
        deletionIds.chunked(1000).forEach { deleteAllByDeletionIdIn(it) }
    }

    /**
     * flushAutomatically writes pending entity changes before the bulk update, and
     * clearAutomatically clears the persistence context afterwards, so already loaded DbArticle
     * instances do not keep the old parent and position.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(
        """
            UPDATE DbArticle a
            SET a.parentId = :parentId,
                a.parentType = :parentType,
                a.relativePosition = :relativePosition
            WHERE a.id = :id
        """
    )
    fun updateParentIdAndPosition(
        @Param("parentId") parentId: UUID,
        @Param("parentType") parentType: IdType,
        @Param("relativePosition") relativePosition: Int,
        @Param("id") id: UUID
    )

    /**
     * Spring Data JPA requires stream results to be consumed inside a transaction and closed. The
     * fetch size hint makes Hibernate fetch rows in batches of 1000.
     */
    @Query("SELECT a.id FROM DbArticle a")
    @QueryHints(value = [QueryHint(name = "org.hibernate.fetchSize", value = "1000")])
    fun streamAllIds(): Stream<UUID>

    /**
     * Returns each article id with its wiki's tenantId; the inner join leaves out articles whose
     * wiki row is missing.
     */
    @Query("SELECT new kotlin.Pair(a.id, w.tenantId) FROM DbArticle a JOIN DbWiki w on a.wikiId = w.id")
    @QueryHints(
        QueryHint(name = "org.hibernate.fetchSize", value = "1000"),
        QueryHint(name = "org.hibernate.cacheable", value = "false"),
        QueryHint(name = "org.hibernate.readOnly", value = "true")
    )
    fun streamAllIdsAndTenants(): Stream<Pair<UUID, UUID>>

    @Query("""
        SELECT new kotlin.Pair(a.id, a.wikiId) FROM DbArticle a WHERE a.id IN :articleIds
        """)
    /**
     * Matches ids regardless of deletion or archive state, and ids without a matching article are
     * simply absent.
     */
    fun findWikiIdForArticles(@Param("articleIds") articleIds: List<UUID>): List<Pair<UUID, UUID>>
}
