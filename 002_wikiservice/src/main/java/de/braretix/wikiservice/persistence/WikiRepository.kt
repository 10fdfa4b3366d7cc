/*
 * Reads and updates wiki rows. Most reads are limited to one tenant and skip rows that carry a
 * deletionId. Access checks use an EXISTS subquery over permissions held by the caller's grantee
 * ids, and subscription state comes from joined subscription rows of one profile. Some queries
 * project straight into WikiPreview or WikiMoveTarget instead of loading entities. Bulk helpers
 * chunk id sets into groups of 1000, and the two streaming methods read every wiki, deleted ones
 * included, 1000 rows per fetch.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.business.model.WikiMoveTarget
import de.braretix.wikiservice.business.model.WikiPreview
import de.braretix.wikiservice.persistence.model.DbWiki
import jakarta.persistence.QueryHint
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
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
interface WikiRepository : DeletionFlagRepository<DbWiki, UUID> {
    /**
     * Paged variant; the overload below returns every active wiki of the tenant in one list.
     */
    @Query("SELECT w FROM DbWiki w WHERE w.tenantId = :tenantId AND w.deletionId is null")
    fun findAllByTenantId(@Param("tenantId") tenantId: UUID, pageable: Pageable): Page<DbWiki>

    @Query(
        """
            SELECT w
            FROM DbWiki w
            WHERE w.tenantId = :tenantId
            AND w.deletionId is null
        """
    )
    fun findAllByTenantId(@Param("tenantId") tenantId: UUID): List<DbWiki>

    /**
     * A wiki counts as subscribed only through a WIKI_WIKI subscription in state FAVORITE or
     * FAVORITE_WITH_NOTIFICATIONS.
     */
    @Query(
        "SELECT w FROM DbWiki w INNER JOIN DbSubscription s ON (w.id = s.itemId AND s.itemType = 'WIKI_WIKI') " +
            "WHERE w.tenantId = :tenantId " +
            "AND s.subscriptionState IN ('FAVORITE', 'FAVORITE_WITH_NOTIFICATIONS') " +
            "AND s.subscriber = :subscriber " +
            "AND w.deletionId is null"
    )
    fun findAllByTenantIdAndSubscriber(
        @Param("tenantId") tenantId: UUID,
        @Param("subscriber") subscriberId: Long,
        pageable: Pageable
    ): Page<DbWiki>

    /**
     * EXISTS rather than a join keeps each wiki once, even when several of the grantee ids hold a
     * permission on it.
     */
    @Query(
        "SELECT w FROM DbWiki w " +
            "WHERE EXISTS ( " +
            "SELECT p FROM DbPermission p " +
            "WHERE w.id = p.wikiId AND p.granteeId IN :granteeIds " +
            ") AND w.tenantId = :tenantId " +
            "AND w.deletionId is null"
    )
    fun findAllByPermissionRoles(
        @Param("granteeIds") granteeIds: Set<String>,
        @Param("tenantId") tenantId: UUID,
        pageable: Pageable
    ): Page<DbWiki>

    /**
     * The LEFT JOIN keeps wikis that have no subscription row for the profile, and the CASE
     * reports those (and rows in state NONE) as not subscribed.
     */
    @Query(
        "SELECT new de.braretix.wikiservice.business.model.WikiPreview( " +
            "w.id as id, " +
            "w.title as title, " +
            "w.updatedAt as updatedAt, " +
            "CASE WHEN s.subscriptionState IN ('FAVORITE', 'FAVORITE_WITH_NOTIFICATIONS') THEN true ELSE false END as isSubscribed " +
            ") " +
            "FROM DbWiki w " +
            "LEFT JOIN DbSubscription s ON w.id = s.itemId AND s.subscriber = :profileId " +
            "WHERE EXISTS ( " +
            "SELECT p FROM DbPermission p " +
            "WHERE w.id = p.wikiId " +
            "AND p.granteeId IN :granteeIds " +
            ") " +
            "AND w.tenantId = :tenantId " +
            "AND w.deletionId is null"
    )
    /**
     * The selected values are passed by position to the WikiPreview constructor, so their order
     * id, title, updatedAt, isSubscribed must match it.
     */
    fun findWikiPreviewsByRolesAndTenantAndProfile(
        @Param("granteeIds") granteeIds: Set<String>,
        @Param("profileId") profileId: Long,
        @Param("tenantId") tenantId: UUID,
        pageable: Pageable
    ): Page<WikiPreview>

    @Query(
        "SELECT new de.braretix.wikiservice.business.model.WikiPreview( " +
            "w.id as id, " +
            "w.title as title, " +
            "w.updatedAt as updatedAt, " +
            "CASE WHEN s.subscriptionState IN ('FAVORITE', 'FAVORITE_WITH_NOTIFICATIONS') THEN true ELSE false END as isSubscribed " +
            ") " +
            "FROM DbWiki w " +
            "LEFT JOIN DbSubscription s ON w.id = s.itemId AND s.subscriber = :profileId " +
            "WHERE w.tenantId = :tenantId " +
            "AND w.deletionId is null"
    )
    /**
     * Same projection without the permission check, so every active wiki of the tenant is listed
     * with the profile's subscription flag.
     */
    fun findWikiPreviewsByProfileAndTenant(
        @Param("profileId") profileId: Long,
        @Param("tenantId") tenantId: UUID,
        pageable: Pageable
    ): Page<WikiPreview>

    /**
     * Only WRITER or MANAGER permissions count here. An empty queryString turns off the title
     * filter; otherwise the match is a case-insensitive substring, so 'plan' matches the title
     * 'Project Planning'.
     */
    @Query(
        "SELECT new de.braretix.wikiservice.business.model.WikiMoveTarget( " +
            "w.id as id, " +
            "w.title as title " +
            ") " +
            " FROM DbWiki w " +
            "WHERE EXISTS ( " +
            "SELECT p FROM DbPermission p " +
            "WHERE w.id = p.wikiId " +
            "AND p.granteeId IN :granteeIds " +
            "AND p.type IN ('WRITER', 'MANAGER')" +
            ") " +
            "AND w.tenantId = :tenantId " +
            "AND w.deletionId is null " +
            "AND (:queryString = '' OR LOWER(w.title) LIKE LOWER(CONCAT('%', :queryString, '%')))"
    )
    /**
     * With a List result, Pageable only limits and offsets the rows; no total count is queried.
     */
    fun findWikiMoveTargetsByRolesAndTenant(
        @Param("granteeIds") granteeIds: Set<String>,
        @Param("queryString") queryString: String,
        @Param("tenantId") tenantId: UUID,
        pageable: Pageable
    ): List<WikiMoveTarget>

    @Query(
        "SELECT new de.braretix.wikiservice.business.model.WikiMoveTarget( " +
            "w.id as id, " +
            "w.title as title " +
            ") " +
            "FROM DbWiki w " +
            "WHERE w.tenantId = :tenantId " +
            "AND w.deletionId is null " +
            "AND (:queryString = '' OR LOWER(w.title) LIKE LOWER(CONCAT('%', :queryString, '%')))"
    )
    /**
     * Tenant-wide variant of the query above, without any permission condition; the same title
     * filter applies.
     */
    fun findWikiMoveTargetsByTenant(
        @Param("tenantId") tenantId: UUID,
        @Param("queryString") queryString: String,
        pageable: Pageable
    ): List<WikiMoveTarget>

    @Query(
        "SELECT w FROM DbWiki w INNER JOIN DbSubscription s ON (w.id = s.itemId AND s.itemType = 'WIKI_WIKI') " +
            "WHERE EXISTS ( " +
            "SELECT p FROM DbPermission p " +
            "WHERE w.id = p.wikiId " +
            "AND p.granteeId IN :granteeIds " +
            ") " +
            "AND w.tenantId = :tenantId " +
            "AND s.subscriptionState IN ('FAVORITE', 'FAVORITE_WITH_NOTIFICATIONS') " +
            "AND s.subscriber = :subscriber " +
            "AND w.deletionId is null"
    )
    /**
     * A wiki is returned when one of the grantee ids holds a permission on it and the subscriber
     * has a WIKI_WIKI subscription to it in state FAVORITE or FAVORITE_WITH_NOTIFICATIONS.
     */
    fun findAllByPermissionRolesAndSubscriber(
        @Param("granteeIds") granteeIds: Set<String>,
        @Param("tenantId") tenantId: UUID,
        @Param("subscriber") subscriberId: Long,
        pageable: Pageable
    ): Page<DbWiki>

    // Do not call it explicitly. Spring uses it implicitly.
    @Suppress("FunctionName")
    @Deprecated("Use {@link #findByIds(Set)} instead.")
    fun findByDeletionIdIsNullAndIdIn(ids: List<UUID>): List<DbWiki>

    fun findByIds(ids: Set<UUID>): Map<UUID, DbWiki> {
        // Missing wikis and wikis with a deletionId get no map entry; 1500 ids run two queries, of
        // 1000 and 500 ids, whose results merge into one map.
        return ids.chunked(1000).flatMap { findByDeletionIdIsNullAndIdIn(it) }.associateBy { it.id }
    }

    /**
     * Unlike the other reads, this one selects only wikis that carry the given deletionId.
     */
    fun findAllByDeletionId(deletionId: UUID): Set<DbWiki>

    // Do not call it explicitly. Spring uses it implicitly.
    @Suppress("FunctionName")
    @Deprecated("Do not use this function directly. Use {@link #deleteAllByDeletionIds(Set)} instead.")
    fun deleteAllByDeletionIdIn(deletionIds: List<UUID>)

    @Transactional
    fun deleteAllByDeletionIds(deletionIds: Set<UUID>) {
        // Each chunk of up to 1000 deletion ids becomes one derived delete call; an empty set
        // deletes nothing.
        deletionIds.chunked(1000).forEach { deleteAllByDeletionIdIn(it) }
    }

    /**
     * The bulk update bypasses entity state: flushAutomatically writes pending changes first, and
     * clearAutomatically detaches loaded entities afterwards, so later reads see the new updatedAt
     * and modifiedBy. An unknown wikiId updates no row and raises no error, and deletionId is not
     * checked.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(
        """
            UPDATE DbWiki w
            SET w.updatedAt = :updatedAt,
                w.modifiedBy = :updatedBy
            WHERE w.id = :wikiId
        """
    )
    fun setUpdatedStatus(
        @Param("wikiId") wikiId: UUID,
        @Param("updatedBy") updatedBy: Long,
        @Param("updatedAt") updatedAt: Instant
    )

    /**
     * There is no deletionId filter, so deleted wikis are included, and the fetch size hint pulls
     * 1000 ids per round trip. As with any Spring Data Stream result, the caller must consume and
     * close the stream inside a transaction.
     */
    @Query("SELECT w.id FROM DbWiki w")
    @QueryHints(QueryHint(name = "org.hibernate.fetchSize", value = "1000"))
    fun streamAllIds(): Stream<UUID>

    /**
     * Each result is built as Pair(id, tenantId); the hints mark the rows read-only and keep them
     * out of the query cache.
     */
    @Query("SELECT new kotlin.Pair(w.id, w.tenantId) FROM DbWiki w")
    @QueryHints(
        QueryHint(name = "org.hibernate.fetchSize", value = "1000"),
        QueryHint(name = "org.hibernate.cacheable", value = "false"),
        QueryHint(name = "org.hibernate.readOnly", value = "true")
    )
    fun streamAllIdsAndTenantsOfAllWikis(): Stream<Pair<UUID, UUID>>
}
