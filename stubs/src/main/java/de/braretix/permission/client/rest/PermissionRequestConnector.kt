// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.rest

import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import java.util.UUID

/**
 * Answers permission questions the way the permission service would, from [PermissionStore] (items and parents, role
 * assignments, rights config, user groups) and from [PermissionStandInProperties] (tenant members and managers,
 * super-admins).
 *
 * A principal holds role `N` on item `I` if a grantee role of it (its own, or one of its user groups) is assigned
 * `N@I`, or, for tenants, if it is a configured member (`MEMBER`) or manager (`MANAGER`); a user group's members hold
 * `MEMBER` on it. A role `A@I` is granted if the principal holds one of the role names granting `A` (the published
 * config of `I`'s type, else the defaults below) on `I` or on any ancestor of `I`. Ancestors are published parents,
 * the tenants of a profile, the tenant of a user group and the tenant of an app item (`APP_WIKI,<tenant>`).
 * Default grants: `READ` ← READER, WRITER, MANAGER (and MEMBER on tenants, profiles and user groups);
 * `WRITE` ← WRITER, MANAGER (and `app-write-role` on app items); `MANAGE` ← MANAGER.
 * Super-admins hold every role on existing items; a principal may read itself; unknown items are NOT_FOUND.
 */
class PermissionRequestConnector internal constructor(
    private val store: PermissionStore,
    settings: PermissionStandInProperties,
) {
    private val superAdmins = settings.superAdmins
    private val tenants: Map<UUID, PermissionStandInProperties.Tenant> = settings.tenants.mapKeys { UUID.fromString(it.key) }
    private val appWriteRole = settings.appWriteRole

    fun hasRoles(roles: Set<Role>, principals: Set<Role>): Map<Role, AuthorizationResult> {
        val subject = Subject(principals)
        return roles.associateWith { decide(it, subject) }
    }

    /** The roles [principal] holds as a grantee: its own, its user groups', and SUPERADMIN / tenant manager roles. */
    fun searchRoles(principal: Role): Set<Role> {
        val subject = Subject(setOf(principal))
        val managed = subject.profiles.flatMap { profile -> tenants.filterValues { profile in it.managers }.keys }
        return subject.grantees +
            (if (subject.superAdmin) setOf(Role.SUPERADMIN) else emptySet()) +
            managed.map { Role.manager("${Role.TENANT},$it") }
    }

    private inner class Subject(principals: Set<Role>) {
        val profiles: Set<Long> = principals.filter { it.isProfileRole() }.mapNotNull { profileIdOf(it.asString()) }.toSet()
        val grantees: Set<Role> = principals + profiles.flatMap { store.groupsOf(it) }.map { Role.userGroupRole(it) }
        val superAdmin: Boolean = Role.SUPERADMIN in principals || profiles.any { it in superAdmins }
    }

    private fun decide(role: Role, subject: Subject): AuthorizationResult {
        val name = role.roleName
        val item = role.itemId
        if (name == null || item == null) {
            val held = role in subject.grantees || (role == Role.SUPERADMIN && subject.superAdmin)
            return if (held) AuthorizationResult.OK else AuthorizationResult.FORBIDDEN
        }
        return when {
            !exists(item) -> AuthorizationResult.NOT_FOUND
            subject.superAdmin -> AuthorizationResult.OK
            name == Role.READ && subject.grantees.any { it.asString() == item } -> AuthorizationResult.OK
            else -> {
                val granting = grantingRoles(item.substringBefore(','), name)
                val granted = ancestors(item).any { ancestor -> granting.any { holds(subject, it, ancestor) } }
                if (granted) AuthorizationResult.OK else AuthorizationResult.FORBIDDEN
            }
        }
    }

    private fun holds(subject: Subject, roleName: String, itemId: String): Boolean {
        if (store.holders("$roleName@$itemId").any { it in subject.grantees }) return true
        val value = itemId.substringAfter(',')
        return when (itemId.substringBefore(',')) {
            Role.TENANT -> {
                val tenantId = Role.uuidOrNull(value) ?: return false
                when (roleName) {
                    MEMBER -> subject.profiles.any { tenantId in tenantsOf(it) }
                    Role.MANAGER -> subject.profiles.any { it in tenants[tenantId]?.managers.orEmpty() }
                    else -> false
                }
            }
            Role.USER_GROUP -> roleName == MEMBER && subject.grantees.any { it.asString() == itemId }
            else -> false
        }
    }

    private fun grantingRoles(itemType: String, name: String): Set<String> {
        store.grants(itemType)?.get(name)?.let { return it + name }
        return when (name) {
            Role.READ -> setOf(Role.READ, READER, WRITER, Role.MANAGER) +
                (if (itemType in MEMBER_READABLE) setOf(MEMBER) else emptySet())
            Role.WRITE -> setOf(Role.WRITE, WRITER, Role.MANAGER) +
                (if (itemType.startsWith(Role.APP_PREFIX)) setOf(appWriteRole) else emptySet())
            Role.MANAGE -> setOf(Role.MANAGE, Role.MANAGER)
            else -> setOf(name)
        }
    }

    /** [itemId] and everything above it. */
    private fun ancestors(itemId: String): Set<String> {
        val seen = LinkedHashSet<String>()
        val queue = ArrayDeque(listOf(itemId))
        while (queue.isNotEmpty()) {
            val next = queue.removeFirst()
            if (seen.add(next)) queue.addAll(parents(next))
        }
        return seen
    }

    private fun parents(itemId: String): List<String> {
        val type = itemId.substringBefore(',')
        val value = itemId.substringAfter(',')
        val implicit = when {
            type == Role.PROFILE -> profileIdOf(itemId)?.let { tenantsOf(it) }.orEmpty()
            type == Role.USER_GROUP -> listOfNotNull(Role.uuidOrNull(value)?.let { store.tenantOfGroup(it) })
            type.startsWith(Role.APP_PREFIX) -> listOfNotNull(Role.uuidOrNull(value))
            else -> emptyList()
        }
        return listOfNotNull(store.parentOf(itemId)) + implicit.map { "${Role.TENANT},$it" }
    }

    private fun exists(itemId: String): Boolean {
        if (store.isItem(itemId)) return true
        val type = itemId.substringBefore(',')
        val value = itemId.substringAfter(',')
        return when {
            type == Role.TENANT -> Role.uuidOrNull(value)?.let { it in tenants || it in store.knownTenants() } ?: false
            type.startsWith(Role.APP_PREFIX) -> exists("${Role.TENANT},$value")
            type == Role.PROFILE -> profileIdOf(itemId)?.let { it in superAdmins || tenantsOf(it).isNotEmpty() } ?: false
            type == Role.USER_GROUP -> Role.uuidOrNull(value)?.let { store.isGroup(it) } ?: false
            else -> false
        }
    }

    /** Configured tenants the profile is a member or manager of, and the tenants of its user groups. */
    private fun tenantsOf(profileId: Long): Set<UUID> =
        tenants.filterValues { profileId in it.members || profileId in it.managers }.keys +
            store.groupsOf(profileId).mapNotNull { store.tenantOfGroup(it) }

    private fun profileIdOf(id: String): Long? =
        if (id.substringBefore(',') == Role.PROFILE) id.substringAfter(',').toLongOrNull() else null

    private companion object {
        private const val READER = "READER"
        private const val WRITER = "WRITER"
        private const val MEMBER = "MEMBER"
        private val MEMBER_READABLE = setOf(Role.TENANT, Role.PROFILE, Role.USER_GROUP)
    }
}
