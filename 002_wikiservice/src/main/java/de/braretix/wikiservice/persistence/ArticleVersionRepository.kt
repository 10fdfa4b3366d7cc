/*
 * Reads, updates and deletes article versions stored as DbArticleVersion rows keyed by UUID. Most
 * of the methods that take a Set are default methods that split the ids into chunks of 1000 and
 * pass each chunk to a list-taking query method. Those query methods carry deprecation notes
 * pointing callers to the Set variants. The chunk results are merged into maps keyed by version id
 * or article id. The "latest" lookups pick, for each article, the row whose createdAt equals the
 * article's maximum createdAt. The bulk UPDATE queries write to the table directly and leave
 * already loaded entities unchanged.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.persistence.model.DbArticleVersion
import de.braretix.wikiservice.persistence.model.DbArticleVersionListItem
import jakarta.persistence.QueryHint
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.jpa.repository.QueryHints
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.time.Instant
import java.util.UUID
import java.util.stream.Stream

@Repository
interface ArticleVersionRepository : JpaRepository<DbArticleVersion, UUID> {
    /**
     * Streams rows in fetches of 100, uncached; the rows stay managed, so changes to them are
     * written back. The Stream must be closed after use.
     */
    @QueryHints(
        QueryHint(name = "org.hibernate.fetchSize", value = "100"),
        QueryHint(name = "org.hibernate.cacheable", value = "false"),
    )
    fun findByArticleIdOrderByCreatedAtDesc(id: UUID): Stream<DbArticleVersion>

    @Deprecated("Do not use this function directly. Use {@link #articleVersion(Set)} instead.")
    fun findByIdIn(ids: List<UUID>): List<DbArticleVersion>
    /**
     * Splits the ids into IN lists of at most 1000, so 2500 ids run three queries (1000, 1000,
     * 500). An empty set runs none and returns an empty map. Results are keyed by id.
     */
    fun findByIds(ids: Set<UUID>) =
        ids.chunked(1000).flatMap(this::findByIdIn).associateBy { it.id }

    /**
     * Drafts count here, so the result is the newest version of any kind. If two versions of one
     * article share the maximum createdAt, both rows are returned.
     */
    @Deprecated("{@link #findLatestArticleVersionsByArticleIds(Set)} instead.")
    @Query(
        """
        SELECT a FROM DbArticleVersion a WHERE a.createdAt IN
            (SELECT max(al.createdAt) FROM DbArticleVersion al WHERE al.articleId = a.articleId)
            AND a.articleId IN :articleIds
        """
    )
    fun findLatestArticleVersionsByArticleIdIn(@Param("articleIds") articleIds: List<UUID>): List<DbArticleVersion>

    /**
     * associateBy keeps the last row for each articleId. If an article has two rows tied on the
     * maximum createdAt, the map holds whichever of them comes later in the list. An empty set
     * runs no query.
     */
    fun findLatestArticleVersionsByArticleIds(articleIds: Set<UUID>) =
        articleIds.chunked(1000)
            .flatMap(this::findLatestArticleVersionsByArticleIdIn)
            .associateBy { it.articleId }

    /**
     * The draft filter appears in both the outer query and the subquery. Without the inner filter,
     * a newer draft would set the maximum createdAt, the outer draft = false check would then
     * reject it, and the article would drop out entirely.
     */
    @Deprecated("Do not use this function directly. Use {@link #findLatestPublishedArticleVersionsByArticleIds(Set)} instead.")
    @Query(
        """
        SELECT a FROM DbArticleVersion a WHERE a.draft = false AND a.createdAt IN
            (SELECT max(al.createdAt) FROM DbArticleVersion al WHERE al.articleId = a.articleId AND al.draft = false)
            AND a.articleId IN :articleIds
        """
    )
    fun findLatestPublishedArticleVersionsByArticleIdIn(@Param("articleIds") articleIds: List<UUID>): List<DbArticleVersion>

    /**
     * Like findLatestArticleVersionsByArticleIds, but drafts are left out. Articles without a
     * published version are absent from the map.
     */
    fun findLatestPublishedArticleVersionsByArticleIds(articleIds: Set<UUID>): Map<UUID, DbArticleVersion> =
        articleIds.chunked(1000)
            .flatMap(this::findLatestPublishedArticleVersionsByArticleIdIn)
            .associateBy { it.articleId }

    /**
     * A derived query: versions with draft = true whose articleId is in the list.
     */
    @Deprecated("Do not use this function directly. Use {@link #findDraftArticleVersionsByArticleIds(Set)} instead.")
    fun findByDraftTrueAndArticleIdIn(articleIds: List<UUID>): List<DbArticleVersion>

    /**
     * An article holds at most one draft. Articles without a draft are absent from the map.
     */
    fun findDraftArticleVersionsByArticleIds(articleIds: Set<UUID>): Map<UUID, DbArticleVersion> =
        articleIds.chunked(1000)
            .flatMap(this::findByDraftTrueAndArticleIdIn)
            .associateBy { it.articleId }

    /**
     * Returns all published versions of one article, newest first, without paging.
     */
    fun findByArticleIdAndDraftFalseOrderByCreatedAtDesc(articleId: UUID): List<DbArticleVersion>

    /**
     * Returns one page of list-item projections, drafts included. The next method returns the same
     * kind of page but without drafts.
     */
    fun findByArticleId(articleId: UUID, pageable: Pageable): Page<DbArticleVersionListItem>

    fun findByArticleIdAndDraftFalse(articleId: UUID, pageable: Pageable): Page<DbArticleVersionListItem>

    /**
     * The JPQL constructor expression builds one (articleId, versionId) pair per version row.
     */
    @Deprecated("Do not use this function directly. Use {@link #findArticleVersionIdsByArticleIds(Set)} instead.")
    @Query("SELECT new kotlin.Pair(a.articleId, a.id) FROM DbArticleVersion a WHERE a.articleId IN :articleIds")
    fun findArticleIdAndIdByArticleIdIn(@Param("articleIds") articleIds: List<UUID>): List<Pair<UUID, UUID>>

    /**
     * Drafts included. Articles without versions are absent from the map.
     */
    fun findArticleVersionIdsByArticleIds(articleIds: Set<UUID>): Map<ArticleId, List<ArticleVersionId>> =
        articleIds.chunked(1000)
            .flatMap(this::findArticleIdAndIdByArticleIdIn)
            .groupBy({ ArticleId(it.first) }, { ArticleVersionId(it.second) })

    /**
     * The content of each article's latest published version. Not batched; the whole list goes
     * into one IN clause.
     */
    @Query(
        """
        SELECT new kotlin.Pair(a.articleId, a.content) FROM DbArticleVersion a WHERE a.draft = false AND a.createdAt IN
            (SELECT max(al.createdAt) FROM DbArticleVersion al WHERE al.articleId = a.articleId AND al.draft = false)
            AND a.articleId IN :articleIds
        """
    )
    /**
     * If two published versions are tied on the maximum createdAt, the same article appears twice
     * in the list.
     */
    fun findLatestProsemirrorContent(@Param("articleIds") articleIds: List<UUID>): List<Pair<UUID, String>>

    @Deprecated("{@link #setModifiedByForArticles(Set, ProfileId)} instead.")
    @Modifying
    @Query(
        """
            UPDATE DbArticleVersion a
            SET
                a.modifiedBy = :updater,
                a.updatedAt = :updatedAt
            WHERE a.id IN :ids
        """
    )
    fun setModifiedBy(
        @Param("ids") articleVersionIds: List<UUID>,
        @Param("updater") updater: Long,
        @Param("updatedAt") updatedAt: Instant,
    ): Unit

    /**
     * Each chunk runs its own UPDATE with the same updater and updatedAt. For example, 2500 ids
     * run three UPDATE statements.
     */
    fun setModifiedStatus(articleVersionIds: Set<UUID>, updater: Long, updatedAt: Instant) {
        articleVersionIds.chunked(1000).forEach { setModifiedBy(it, updater, updatedAt) }
    }

    /**
     * A bulk update of a single row by id. A DbArticleVersion for that id that is already managed
     * keeps its old content in memory.
     */
    @Modifying
    @Query(
        """
            UPDATE DbArticleVersion a
            SET
                a.content = :content
            WHERE a.id = :id
        """
    )
    fun updateContentAfterMigration(@Param("id") articleVersionId: UUID, @Param("content") content: String)

    @Transactional
    fun deleteAllByArticleIds(articleIds: Set<UUID>) {
        // Each chunk of up to 1000 article ids goes through the derived delete, which removes
        // every version of those articles.
        articleIds.chunked(1000).forEach { deleteAllByArticleIdIn(it) }
    }

    @Deprecated("Do not use this function directly. Use {@link #deleteAllByArticleIds(Set)} instead.")
    fun deleteAllByArticleIdIn(articleIds: List<UUID>)

    /**
     * In a derived query, After and Before are strict comparisons. With after = 10:00 and before =
     * 11:00, a version created at exactly 10:00 or exactly 11:00 is not returned.
     */
    fun findAllByCreatedAtAfterAndCreatedAtBefore(after: Instant, before: Instant, page: Pageable): Page<DbArticleVersion>
}
