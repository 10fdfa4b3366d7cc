/*
 * Reads and deletes wiki permission rows, keyed by grantee or wiki id. The Set-taking default
 * methods split their input into chunks of at most 1000 ids and call the List-taking query methods
 * once per chunk, so callers can pass any number of ids. Reads through the wiki subquery return
 * only permissions of wikis without a deletionId.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.DbPermission
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface PermissionRepository : JpaRepository<DbPermission, UUID> {
    fun findAllByGranteeId(granteeId: String): List<DbPermission>

    fun deleteByWikiId(wikiId: UUID)

    @Deprecated(message = "Use {@link #deleteAllByWikiIds(ImmutableSet)} instead.")
    fun deleteAllByWikiIdIn(@Param("wikiIds") wikiIds: List<UUID>)

    fun deleteAllByWikiIds(wikiIds: Set<UUID>) {
        // 2500 ids give chunks of 1000, 1000 and 500, so three delete calls; an empty set issues
        // none.
        wikiIds.chunked(1000).forEach { deleteAllByWikiIdIn(it) }
    }

    @Query(
        """
        SELECT p
        FROM DbPermission p
        WHERE p.wikiId IN (
            SELECT w.id
            FROM DbWiki w
            WHERE w.deletionId is null
            AND w.id IN :wikiIds
        )
    """
    )
    @Deprecated("Use {@link #findAllByWikiIds(ImmutableSet)} instead.")
    fun findByWikiIdIn(@Param("wikiIds") wikiIds: List<UUID>): List<DbPermission>

    @Query(
        """
        DELETE FROM DbPermission p WHERE p.id IN :permissionsIds
    """
    )
    /**
     * flushAutomatically writes pending changes before the bulk delete, and clearAutomatically
     * empties the persistence context afterwards so no deleted entity is served from it.
     */
    @Deprecated("Use {@link #deleteAllById(ImmutableSet)} instead.")
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    fun deleteByPermissionIdIn(@Param("permissionsIds") permissionIds: List<UUID>)

    fun deleteAllById(permissions: Set<UUID>) {
        permissions.chunked(1000).forEach { deleteByPermissionIdIn(it) }
    }

    @Query(
        """
        SELECT p
        FROM DbPermission p
        WHERE p.wikiId IN (
            SELECT w.id
            FROM DbWiki w
            WHERE w.deletionId is null
        )
    """
    )
    fun findAllForActiveWikis(): Set<DbPermission>

    fun findAllByWikiIds(wikiIds: Set<UUID>): Map<WikiId, List<DbPermission>> {
        // The map has keys only for active wikis with at least one permission, so looking up any
        // other wiki returns null, not an empty list.
        return wikiIds.chunked(1000).flatMap { findByWikiIdIn(it) }.groupBy { WikiId(it.wikiId) }
    }
}
