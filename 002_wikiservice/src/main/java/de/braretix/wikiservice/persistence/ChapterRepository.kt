/*
 * Spring Data JPA repository for chapters, which are soft-deleted by setting a deletionId rather
 * than removing the row. The default methods split id sets into lists of 1,000 and pass each list
 * to one of the deprecated query methods, then merge the results. Queries named with
 * DeletionIdIsNull skip flagged chapters, and the others include them. Deleting a wiki first flags
 * its live chapters with one deletionId and then reads them back by that id;
 * deleteAllByDeletionIds later removes the flagged rows for good.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.persistence.model.DbChapter
import de.braretix.wikiservice.util.chapterDefaultSort
import de.braretix.wikiservice.util.parentIdOf

import jakarta.persistence.QueryHint

import java.time.Instant
import java.util.UUID
import java.util.stream.Stream

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.jpa.repository.QueryHints
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
interface ChapterRepository : DeletionFlagRepository<DbChapter, UUID> {

    /**
     * Inner join with the subscriber's WIKI_CHAPTER subscriptions in either favorite state;
     * placing every filter in the ON clause acts like a WHERE, so chapters without a matching
     * subscription and flagged chapters drop out.
     */
    @Query(
        "SELECT c FROM DbChapter c INNER JOIN DbSubscription s ON (c.id = s.itemId AND s.itemType = 'WIKI_CHAPTER') AND s.subscriptionState IN ('FAVORITE', 'FAVORITE_WITH_NOTIFICATIONS') AND s.subscriber = :subscriber AND c.deletionId is null"
    )
    fun findAllBySubscriber(@Param("subscriber") subscriberId: Long, pageable: Pageable): Page<DbChapter>

    /**
     * Unlike the next method, this one also returns chapters that are flagged as deleted.
     */
    fun findAllByWikiId(wikiId: UUID): Set<DbChapter>

    fun findAllByWikiIdAndDeletionIdIsNull(wikiId: UUID): Set<DbChapter>

    @Deprecated("Use {@link #findByIds(ImmutableSet)} instead.")
    fun findByDeletionIdIsNullAndIdIn(chapterIds: List<UUID>, sort: Sort): List<DbChapter>

    /**
     * Each chunk is queried and sorted on its own, so the list is sorted only within runs of
     * 1,000: 2,500 ids give three queries of 1,000, 1,000 and 500 rows. An empty set runs no query
     * and returns an empty list.
     */
    fun findByIds(chapterIds: Set<UUID>, sort: Sort = chapterDefaultSort): List<DbChapter> =
        chapterIds.chunked(1_000).flatMap { findByDeletionIdIsNullAndIdIn(it, sort) }

    @Deprecated("Use {@link #findByParentIds(ImmutableSet)} instead.")
    fun findByDeletionIdIsNullAndParentIdInOrderByTitle(parentIds: List<UUID>): List<DbChapter>

    fun findByDeletionIdIsNullAndParentIdIn(parentIds: List<UUID>, sort: Sort): List<DbChapter>

    @Deprecated("Use {@link #findAllByParentIds(ImmutableSet)} instead.")
    fun findByParentIdIn(parentIds: List<UUID>): List<DbChapter>

    fun findByParentIds(
        parentIds: Set<UUID>,
        sort: Sort = chapterDefaultSort,
    ): Map<ParentId, List<DbChapter>> {
        // Parents without live children get no key in the map, and the sort holds only within
        // each batch of 1,000.
        return parentIds.chunked(1_000).flatMap { findByDeletionIdIsNullAndParentIdIn(it, sort) }.groupBy {
            // The key is built from both parentId and parentType, so the parent type is part of
            // the grouping.
            parentIdOf(it.parentId, it.parentType)
        }
    }

    /**
     * Same grouping as findByParentIds, but flagged children are included and no sort is applied.
     */
    fun findAllByParentIds(
        parentIds: Set<UUID>
    ): Map<ParentId, List<DbChapter>> {
        return parentIds.chunked(1_000).flatMap { findByParentIdIn(it) }.groupBy {
            parentIdOf(it.parentId, it.parentType)
        }
    }

    /**
     * Because the result is read by deletionId, it also holds any chapters tagged with that
     * deletionId earlier. Chapters of this wiki that were already flagged keep their old
     * deletionId, so they are not returned.
     */
    @Transactional
    fun deleteByWikiId(wikiId: UUID, deletionId: UUID): Set<DbChapter> {
        markChaptersByWikiIdAsDeleted(wikiId, deletionId)
        return findAllByDeletionId(deletionId)
    }

    /**
     * The deletionId is null condition stops an existing deletion marker from being overwritten.
     */
    @Deprecated("Do not use this function directly. Use {@link #deleteByWikiId(WikiId, DeletionId)} instead.")
    @Modifying
    @Query(
        """
            UPDATE DbChapter c
            SET c.deletionId = :deletionId
            WHERE c.deletionId is null AND c.wikiId = :wikiId
        """
    )
    fun markChaptersByWikiIdAsDeleted(@Param("wikiId") wikiId: UUID, @Param("deletionId") deletionId: UUID)

    @Deprecated("Do not use this function directly. Use {@link #deleteByIds(Set)} instead.")
    @Modifying
    @Query(
        """
       UPDATE DbChapter c
       SET c.deletionId = :deletionId
       WHERE c.deletionId is null AND c.id IN :ids
    """
    )
    fun markChaptersByChapterIdsAsDeleted(
        @Param("ids") ids: List<UUID>,
        @Param("deletionId") deletionId: UUID
    )

    @Transactional
    fun deleteByIds(
        ids: Set<UUID>,
        deletionId: UUID
    ) {
        // A chapter id listed twice is updated only once, because the ids come from a Set.
        ids.chunked(1_000).forEach { markChaptersByChapterIdsAsDeleted(it, deletionId) }
    }

    /**
     * The JPQL constructor expression builds a kotlin.Pair of wiki id and live chapter count for
     * each group.
     */
    @Deprecated("Do not use this function directly. Use {@link #countByWikiIds(Set)} instead.")
    @Query(
        """
       SELECT new kotlin.Pair(c.wikiId, count(c))
       FROM DbChapter c
       WHERE c.wikiId in :wikiIds
       AND c.deletionId is null
       GROUP BY c.wikiId
    """
    )
    fun countByWikiIdIn(@Param("wikiIds") wikiIds: List<UUID>): List<Pair<UUID, Long>>

    fun countByWikiIds(wikiIds: Set<UUID>): Map<UUID, Long> {
        // Wikis with no live chapters have no entry, so callers must treat a missing key as zero.
        // Keys from different chunks cannot collide, because the input is a Set.
        return wikiIds.chunked(1_000).flatMap { countByWikiIdIn(it) }.toMap()
    }

    fun findAllByDeletionId(deletionId: UUID): Set<DbChapter>

    /**
     * This removes rows for good, unlike the flagging methods. It runs one derived delete per
     * chunk of 1,000 deletion ids.
     */
    @Transactional
    fun deleteAllByDeletionIds(deletionIds: Set<UUID>) {
        deletionIds.chunked(1_000).forEach { deleteAllByDeletionIdIn(it) }
    }

    @Deprecated("Do not use this function directly. Use {@link #deleteAllByDeletionIds(Set)} instead.")
    fun deleteAllByDeletionIdIn(deletionIds: List<UUID>)

    @Transactional
    fun setUpdatedStatus(
        chapterIds: Set<UUID>,
        updatedBy: Long,
        updatedAt: Instant
    ) {
        chapterIds.chunked(1_000).forEach { setUpdatedStatusIn(it, updatedBy, updatedAt) }
    }

    /**
     * The flush before the bulk update and the clear after it mean later reads in the same context
     * load the new values. The query has no deletionId filter, so flagged chapters are stamped
     * too.
     */
    @Deprecated("Do not use this function directly. Use {@link #setUpdatedStatus(Set, ProfileId, Instant)} instead.")
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(
        """
            UPDATE DbChapter c
            SET c.updatedAt = :updatedAt,
                c.modifiedBy = :updatedBy
            WHERE c.id IN :chapterIds
        """
    )
    fun setUpdatedStatusIn(
        @Param("chapterIds") chapterIds: List<UUID>,
        @Param("updatedBy") updatedBy: Long,
        @Param("updatedAt") updatedAt: Instant
    )

    /**
     * Moves one chapter to a new parent and position. The persistence context is flushed and then
     * cleared in the same way as for setUpdatedStatusIn.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(
        """
            UPDATE DbChapter c
            SET c.parentId = :parentId,
                c.parentType = :parentType,
                c.relativePosition = :relativePosition
            WHERE c.id = :id
        """
    )
    fun updateParentIdAndPosition(
        @Param("parentId") parentId: UUID,
        @Param("parentType") parentType: IdType,
        @Param("relativePosition") relativePosition: Int,
        @Param("id") id: UUID
    )

    /**
     * Streams every chapter id, flagged ones included, and fetches 1,000 rows per round trip. As
     * with any Spring Data stream, it must be consumed inside a transaction and then closed.
     */
    @Query("SELECT c.id FROM DbChapter c")
    @QueryHints(QueryHint(name = org.hibernate.jpa.HibernateHints.HINT_FETCH_SIZE, value = "1000"))
    fun streamAllIds(): Stream<UUID>

    /**
     * Native recursive query that starts at the given chapter and walks down parent_id links to
     * flagged-free children. A flagged child cuts off its whole subtree: for A→B→C with B flagged,
     * A yields nothing. The start id is removed from the result.
     */
    @Query(
        value = """
        WITH RECURSIVE chapter_hierarchy(id) AS (
            SELECT id FROM chapter c WHERE c.id = :chapterId
            UNION ALL
            SELECT c.id FROM chapter c
            INNER JOIN chapter_hierarchy ch ON c.parent_id = ch.id
            AND c.deletion_id IS NULL
        )
        SELECT id FROM chapter_hierarchy WHERE id != :chapterId;
        """,
        nativeQuery = true
    )
    fun findAllDescendantChapterIds(@Param("chapterId") chapterId: UUID): List<UUID>
}
