/*
 * Enforces permission checks for one user within one tenant, returning normally on success and
 * throwing NotAllowedException or NotFoundException on failure. Wiki checks pair each wiki's item
 * role with a tenant-read role on that wiki's tenant, resolved through WikiService, and pass the
 * combined map to check. check asks AuthorizationService only for roles not yet in the role cache.
 * Both caches live as long as the instance and are built with no size limit or expiry, so any
 * result seen once is reused by every later check on this object.
 */
package de.braretix.wikiservice.authorization

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.google.common.annotations.VisibleForTesting

import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.CoreApp
import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.authorization.model.PermissionAction
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.exceptions.NotAllowedException
import de.braretix.wikiservice.business.exceptions.NotFoundException
import de.braretix.wikiservice.extension.mapValuesNotNull
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AuthContext(
    val user: ProfileId,
    val tenantId: TenantId,
    private val authService: AuthorizationService,
    private val wikiService: WikiService,
) {

    /**
     * Keyed by Role alone; the user is fixed for the instance, so each cached result refers to
     * user.
     */
    private val roleCache: Cache<Role, AuthorizationResult> = Caffeine.newBuilder().build()
    private val tenantCache: Cache<WikiId, TenantId> = Caffeine.newBuilder().build()

    fun checkReadWiki(wikiId: WikiId) {
        checkReadWikis(setOf(wikiId))
    }

    fun checkReadArticleVersionHistory(wikiId: WikiId) {
        checkReadArticleVersionHistory(setOf(wikiId))
    }

    fun checkReadArticleVersionHistory(wikiIds: Set<WikiId>) {
        // Not cached: every call goes to AuthorizationService, and the first wiki mapped to false,
        // in the returned map's iteration order, aborts with NotAllowedException.
        authService.mayReadArticleVersionHistory(wikiIds, user, tenantId).forEach { (wiki, canReadArticleVersionHistory) ->
            if (!canReadArticleVersionHistory) {
                throw NotAllowedException("Failed permission check on $wiki")
            }
        }
    }

    fun checkWriteWiki(wikiId: WikiId) {
        checkWriteWikis(setOf(wikiId))
    }

    fun checkManageWiki(wikiId: WikiId) {
        checkManageWikis(setOf(wikiId))
    }

    fun checkCreateWiki() {
        // Keyed by tenantId, so a failure message names the tenant.
        check(mapOf(tenantId to Role.writeApp(CoreApp.WIKI, tenantId.id)))
    }

    fun checkReadWikis(wikiIds: Set<WikiId>) {
        checkWikis(wikiIds, PermissionAction.READ)
    }

    fun checkWriteWikis(wikiIds: Set<WikiId>) {
        checkWikis(wikiIds, PermissionAction.WRITE)
    }

    fun checkManageWikis(wikiIds: Set<WikiId>) {
        checkWikis(wikiIds, PermissionAction.MANAGE)
    }

    private fun checkWikis(wikiIds: Set<WikiId>, permissionAction: PermissionAction) {
        // Returning here skips the call to getTenants.
        if (wikiIds.isEmpty()) {
            // nothing to check
            return
        }
        // For two wikis in one tenant the map holds three entries: two item roles keyed by WikiId
        // and one tenant-read role keyed by the shared TenantId, because getTenants returns a set.
        check(
            wikiIds.associateWith { Role.itemRole(permissionAction.name, it.toString()) } + getTenants(wikiIds).associateWith {
                Role.tenantRead(
                    it.id
                )
            }
        )
    }

    fun checkMoveWikiContent(fromWiki: WikiId, toWiki: WikiId) {
        // getTenants deduplicates, so a size above one means the two wikis sit in different
        // tenants; passing the same wiki twice yields one tenant.
        if (getTenants(setOf(fromWiki, toWiki)).size > 1) {
            throw NotAllowedException("Moving articles or chapters between different tenants is not allowed")
        }
        checkWriteWikis(setOf(fromWiki, toWiki))
    }

    @VisibleForTesting
    internal fun <ID : AbstractId> check(roles: Map<ID, Role>) {
        // The first non-OK result in iteration order throws, and later entries are not examined;
        // NOT_FOUND becomes NotFoundException, every other non-OK value NotAllowedException.
        for ((id, result) in getAuthorizationResults(roles)) {
            when (result) {
                AuthorizationResult.OK -> {
                }
                AuthorizationResult.NOT_FOUND -> {
                    if (log.isDebugEnabled) {
                        log.debug("$id does not exist")
                    }
                    throw NotFoundException("Failed permission check on $id")
                }
                else -> {
                    if (log.isDebugEnabled) {
                        val failedRole = roles.getValue(id)
                        if (failedRole.isTenantRole()) {
                            log.debug("$user is not part of tenant $id")
                        } else {
                            log.debug("$user is not allowed to $failedRole")
                        }
                    }
                    throw NotAllowedException("Failed permission check on $id")
                }
            }
        }
    }

    private fun <ID : AbstractId> getAuthorizationResults(roles: Map<ID, Role>): Map<ID, AuthorizationResult> {

        val cachedRoleAuthResults = roles.mapValuesNotNull { entry ->
            roleCache.getIfPresent(entry.value)
        }

        // Only a full hit returns here; on a partial hit, only the missing entries are loaded
        // below.
        if (cachedRoleAuthResults.size == roles.size) {
            // cache hit, return early
            if (log.isDebugEnabled) {
                log.debug("Authorization check cache hit for roles ${roles.values}")
            }
            return cachedRoleAuthResults
        }

        val roleAuthResultToLoad = roles
            .filterKeys { cachedRoleAuthResults.containsKey(it).not() }
        val loadedRoleAuthResults = getAndCacheRoles(roleAuthResultToLoad)

        val allRoleAuthResults = loadedRoleAuthResults + cachedRoleAuthResults
        // Catches a service response that omits a requested id.
        if (allRoleAuthResults.size != roles.size) {
            throw NotFoundException("Failed to load all auth results")
        }
        return allRoleAuthResults
    }

    private fun <ID : AbstractId> getAndCacheRoles(roles: Map<ID, Role>): Map<ID, AuthorizationResult> {
        val roleAuthResults = authService.hasRoles(roles, user)

        // Re-keys the results by the requested Role; getValue throws if the service returns an id
        // that was not asked for.
        roleCache.putAll(roleAuthResults.mapKeys { roles.getValue(it.key) })

        return roleAuthResults
    }

    @VisibleForTesting
    internal fun getTenants(wikiIds: Set<WikiId>): Set<TenantId> {

        val cachedTenants = tenantCache.getAllPresent(wikiIds).toMap()
        if (cachedTenants.size == wikiIds.size) {
            // cache hit
            if (log.isDebugEnabled) {
                log.debug("Tenant cache hit for ${cachedTenants.values}")
            }
            // Returned as a set, so several wikis in one tenant yield a single TenantId.
            return cachedTenants.values.toSet()
        }
        val wikisToLoad = wikiIds.filterNot { it in cachedTenants }
        val loadedWikis = wikiService.readByIds(wikisToLoad.toSet())
        // Any wiki the service does not return counts as nonexistent; in that case nothing loaded
        // in this call is cached.
        if (wikisToLoad.minus(loadedWikis.keys).isNotEmpty()) {
            throw NotFoundException("Failed to load all wikis to get their tenants")
        }
        val loadedWikiTenants = wikisToLoad.associateWith { loadedWikis.getValue(it).tenantId }

        if (log.isDebugEnabled) {
            log.debug("Tenant cache miss for ${loadedWikiTenants.values}")
        }
        tenantCache.putAll(loadedWikiTenants)

        return cachedTenants.values.toSet() + loadedWikiTenants.values
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(AuthContext::class.java)
    }
}
