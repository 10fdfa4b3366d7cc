package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.model.ArticleVersion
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
import java.util.stream.Stream

@Repository
interface ArticleVersionRepository : JpaRepository<ArticleVersion, ArticleVersionId> {
    /**
     * Streams rows in fetches of 100, read-only and uncached. The Stream must be closed after use.
     */
    @QueryHints(
        QueryHint(name = "org.hibernate.fetchSize", value = "100"),
        QueryHint(name = "org.hibernate.cacheable", value = "false"),
        QueryHint(name = "org.hibernate.readOnly", value = "true")
    )
    fun findByArticleIdOrderByCreatedAtDesc(id: ArticleId): Stream<ArticleVersion>

    @Deprecated("Do not use this function directly. Use {@link #articleVersion(Set)} instead.")
    fun findByIdIn(ids: List<ArticleVersionId>): List<ArticleVersion>
    /**
     * Splits the ids into IN lists of at most 1000, so 2500 ids run three queries (1000, 1000,
     * 500). An empty set runs none and returns an empty map. Results are keyed by id, and an
     * entity with a null id throws.
     */
    fun findByIds(ids: Set<ArticleVersionId>) =
        ids.chunked(1000).flatMap(this::findByIdIn).associateBy { it.id!! }

    @Deprecated("{@link #findLatestArticleVersionsByArticleIds(Set)} instead.")
    @Query(
        """
        SELECT a FROM ArticleVersion a WHERE a.createdAt IN
            (SELECT max(al.createdAt) FROM ArticleVersion al WHERE al.articleId = a.articleId)
            AND a.articleId IN :articleIds
        """
    )
    fun findLatestArticleVersionsByArticleIdIn(@Param("articleIds") articleIds: List<ArticleId>): List<ArticleVersion>

    /**
     * If two versions of one article share the newest createdAt, both match, and the map keeps
     * whichever comes last.
     */
    fun findLatestArticleVersionsByArticleIds(articleIds: Set<ArticleId>) =
        articleIds.chunked(1000)
            .flatMap(this::findLatestArticleVersionsByArticleIdIn)
            .associateBy { it.articleId!! }

    @Deprecated("{@link #setModifiedByForArticles(Set, ProfileId)} instead.")
    @Modifying
    @Query(
        """
            UPDATE ArticleVersion a
            SET
                a.modifiedBy = :updater,
                a.updatedAt = :updatedAt
            WHERE a.id IN :ids
        """
    )
    fun setModifiedBy(
        @Param("ids") articleVersionIds: List<ArticleVersionId>,
        @Param("updater") updater: ProfileId,
        @Param("updatedAt") updatedAt: Instant,
    ): Unit

    /**
     * Every chunk gets the same updatedAt.
     */
    fun setModifiedStatus(articleVersionIds: Set<ArticleVersionId>, updater: ProfileId, updatedAt: Instant) {
        articleVersionIds.chunked(1000).forEach { setModifiedBy(it, updater, updatedAt) }
    }

    /**
     * A bulk JPQL update bypasses already loaded entities, so they keep their old content.
     */
    @Modifying
    @Query(
        """
            UPDATE ArticleVersion a
            SET
                a.content = :content
            WHERE a.id = :id
        """
    )
    fun updateContentAfterMigration(@Param("id") articleVersionId: ArticleVersionId, @Param("content") content: String)

    @Transactional
    fun deleteAllByArticleIds(articleIds: Set<ArticleId>) {
        articleIds.chunked(1000).forEach { deleteAllByArticleIdIn(it) }
    }

    @Deprecated("Do not use this function directly. Use {@link #deleteAllByArticleIds(Set)} instead.")
    fun deleteAllByArticleIdIn(articleIds: List<ArticleId>)

    /**
     * Both bounds are exclusive.
     */
    fun findAllByCreatedAtAfterAndCreatedAtBefore(after: Instant, before: Instant, page: Pageable): Page<ArticleVersion>
}
