/*
 * Answers permission questions for a profile about wikis, tenants, profiles and user groups by
 * turning each id into a Role and sending all of them to PermissionRequestConnector in one batched
 * call. The plural methods return a map keyed by the ids they were given. The single-id wrappers
 * look their own id up in that map and fall back to false. The check methods throw
 * NotAllowedException instead of returning false. For article version history, the action required
 * depends on a per-tenant setting read from ConfigService.
 */
package de.braretix.wikiservice.authorization

import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.CoreApp
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector
import de.braretix.wikiservice.authorization.model.PermissionAction
import de.braretix.wikiservice.business.ConfigService
import de.braretix.wikiservice.business.exceptions.NotAllowedException
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId
import de.braretix.wikiservice.model.WikiId

import org.springframework.stereotype.Service

@Service("AuthorizationService")
class AuthorizationService(
	private val permissionRequestConnector: PermissionRequestConnector,
	private val configService: ConfigService,
) {
	fun mayReadWikis(wikiIds: Set<WikiId>, user: ProfileId): Map<WikiId, Boolean> =
		mayPerformAction(wikiIds, PermissionAction.READ, user)

	fun mayWriteWikis(wikiIds: Set<WikiId>, user: ProfileId): Map<WikiId, Boolean> =
		mayPerformAction(wikiIds, PermissionAction.WRITE, user)

	fun mayWriteWiki(wikiId: WikiId, user: ProfileId): Boolean =
		mayPerformAction(setOf(wikiId), PermissionAction.WRITE, user)[wikiId] ?: false

	fun mayReadArticleVersionHistory(
		wikiIds: Set<WikiId>,
		user: ProfileId,
		tenantId: TenantId,
	): Map<WikiId, Boolean> {
		val mayReadArticleVersionHistoryPermission = configService.getMayReadArticleVersionHistoryPermission(tenantId)
		// The tenant's configured level picks the action each wiki must grant; for example, a
		// tenant set to WRITER means the user needs WRITE on every wiki listed. As an expression,
		// this when must cover every PermissionType, so a new type needs its own branch here.
		val permission = when (mayReadArticleVersionHistoryPermission) {
			PermissionType.READER -> PermissionAction.READ
			PermissionType.WRITER -> PermissionAction.WRITE
			PermissionType.MANAGER -> PermissionAction.MANAGE
		}

		return mayPerformAction(wikiIds, permission, user)
	}

	fun mayReadArticleVersionHistory(userId: ProfileId, wikiId: WikiId, tenantId: TenantId): Boolean =
		mayReadArticleVersionHistory(setOf(wikiId), userId, tenantId)[wikiId] ?: false

	fun mayManageWikis(wikiIds: Set<WikiId>, user: ProfileId): Map<WikiId, Boolean> =
		mayPerformAction(wikiIds, PermissionAction.MANAGE, user)

	fun mayManageWiki(wikiId: WikiId, user: ProfileId): Boolean =
		mayManageWikis(setOf(wikiId), user)[wikiId] ?: false

	fun mayTenantManageWikis(tenantIds: Set<TenantId>, user: ProfileId): Map<TenantId, Boolean> =
		mayPerformAction(tenantIds, PermissionAction.MANAGE, user)

	/**
	 * Each id becomes an item role built from the action name and the id's string form. Only an OK
	 * result counts as true; for ids {w1, w2} with READ, where the service reports OK for w1 only,
	 * the result is {w1=true, w2=false}.
	 */
	private fun <ID : AbstractId> mayPerformAction(
		ids: Set<ID>,
		permissionAction: PermissionAction,
		user: ProfileId,
	): Map<ID, Boolean> {
		val roles = ids.associateWith { permissionRole(it, permissionAction) }
		return hasRoles(roles, user)
			.mapValues { it.value == AuthorizationResult.OK }
	}

	fun <ID> hasRoles(rolesToCheck: Map<ID, Role>, profile: ProfileId): Map<ID, AuthorizationResult> =
		hasRoles(rolesToCheck, profile.toRole())

	/**
	 * Checks one caller role, either a profile's or a user group's, against many target roles and
	 * keeps the caller's keys in the answer.
	 */
	private fun <ID> hasRoles(
		rolesToCheck: Map<ID, Role>,
		profileOrUserGroupRole: Role,
	): Map<ID, AuthorizationResult> {
		// Empty input returns at once, so no remote call is made.
		if (rolesToCheck.isEmpty()) {
			return emptyMap()
		}
		// The values are collapsed into a set, so ids that map to an equal Role are asked for once
		// and all receive that same result.
		val authResults = permissionRequestConnector.hasRoles(
			rolesToCheck.values.toSet(),
			setOf(profileOrUserGroupRole),
		)

		// roles the permission service does not report on count as NOT_FOUND
		return rolesToCheck.mapValues { authResults[it.value] ?: AuthorizationResult.NOT_FOUND }
	}

	fun checkReadProfiles(profiles: Set<ProfileId>, user: ProfileId) {
		val rolesToCheck = profiles.associateWith { Role.read(it.toString()) }
		// One non-OK profile is enough to refuse the whole request. An empty set passes, because
		// any() is false when there are no values.
		if (hasRoles(rolesToCheck, user).values.any { it != AuthorizationResult.OK }) {
			throw NotAllowedException("$user is not allowed to read at least one of the profiles $profiles")
		}
	}

	fun checkReadUserGroups(userGroupIds: Set<UserGroupId>, user: ProfileId) {
		val rolesToCheck = userGroupIds.associateWith { Role.read(it.toString()) }
		if (hasRoles(rolesToCheck, user).values.any { it != AuthorizationResult.OK }) {
			throw NotAllowedException("$user is not allowed to read at least one of the user groups $userGroupIds")
		}
	}

	fun checkIfProfileMayReadTenant(tenant: TenantId, profile: ProfileId) {
		checkIfMayReadTenant(tenant, profile.toRole())
	}

	fun mayProfileReadTenant(tenant: TenantId, profile: ProfileId): Boolean =
		mayReadTenant(tenant, profile.toRole())

	/**
	 * Belonging to a tenant is the right to read it.
	 */
	fun isMemberOfTenant(profile: ProfileId, tenant: TenantId): Boolean =
		mayProfileReadTenant(tenant, profile)

	/**
	 * Keeps the users that may read the wiki; each user is asked for separately.
	 */
	fun filterUsersMayReadWiki(wikiId: WikiId, users: Set<ProfileId>): Set<ProfileId> =
		users.filter { mayReadWikis(setOf(wikiId), it)[wikiId] == true }.toSet()

	private fun checkIfMayReadTenant(
		tenant: TenantId,
		role: Role,
	) {
		if (!mayReadTenant(tenant, role)) {
			throw NotAllowedException("${role.asString()} has not the right READ@$tenant")
		}
	}

	private fun mayReadTenant(tenant: TenantId, role: Role): Boolean {
		// The tenant itself is the map key, so the lookup on the next line finds this one answer.
		val result = hasRoles(mapOf(tenant to Role.tenantRead(tenant.id)), role)
		return result[tenant] == AuthorizationResult.OK
	}

	/**
	 * Lists the roles the service holds for the user's own role, instead of testing given roles.
	 */
	fun getUserRoles(user: ProfileId): Set<Role> =
		permissionRequestConnector.searchRoles(user.toRole())

	private fun permissionRole(id: AbstractId, permissionAction: PermissionAction): Role =
		Role.itemRole(permissionAction.name, id.toString())

	/**
	 * Creating a wiki is decided by the tenant-wide wiki app write role, since the new wiki has no
	 * item role of its own yet.
	 */
	fun mayCreateWiki(profile: ProfileId, tenant: TenantId) =
		hasRoles(
			mapOf(tenant to Role.writeApp(CoreApp.WIKI, tenant.id)),
			profile,
		)[tenant] == AuthorizationResult.OK
}
