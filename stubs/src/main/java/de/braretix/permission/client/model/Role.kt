// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.model

import java.io.Serializable
import java.util.Optional
import java.util.UUID

/**
 * A role, compared by its string form, which [create] reads back:
 * - a principal: `PROFILE,<long>`, `USER_GROUP,<uuid>` (generally `<TYPE>,<value>`), or a global name like `SUPERADMIN`;
 * - an item role: `<NAME>@<item id>`, e.g. `READER@WIKI_WIKI,<uuid>` or `READ@TENANT,<uuid>`; the item id is
 *   `<TYPE>,<value>`.
 */
class Role private constructor(private val value: String) : Serializable {

    /** The role name of an item role (`READ`, `MANAGER`, ...), null for a principal. */
    internal val roleName: String? = value.substringBefore('@', "").ifEmpty { null }

    /** The item id of an item role, null for a principal. */
    internal val itemId: String? = if (roleName == null) null else value.substringAfter('@')

    /** The type of the item of an item role (`WIKI_WIKI`, `TENANT`, ...), or of the principal (`PROFILE`, ...). */
    internal val type: String = (itemId ?: value).substringBefore(',')

    val userGroupId: Optional<UUID>
        get() = Optional.ofNullable(if (roleName == null && type == USER_GROUP) uuidOrNull(value.substringAfter(',')) else null)

    internal fun isItemRole(): Boolean = roleName != null

    fun isProfileRole(): Boolean = roleName == null && type == PROFILE

    fun isUserGroupRole(): Boolean = userGroupId.isPresent

    /** An item role on a tenant, e.g. [tenantRead] or [manager]. */
    fun isTenantRole(): Boolean = roleName != null && type == TENANT

    fun asString(): String = value

    override fun toString(): String = value

    override fun equals(other: Any?): Boolean = other is Role && other.value == value

    override fun hashCode(): Int = value.hashCode()

    companion object {
        internal const val PROFILE = "PROFILE"
        internal const val USER_GROUP = "USER_GROUP"
        internal const val TENANT = "TENANT"
        internal const val READ = "READ"
        internal const val WRITE = "WRITE"
        internal const val MANAGE = "MANAGE"
        internal const val MANAGER = "MANAGER"

        private val NAME = Regex("[A-Z][A-Z0-9_]*")
        private val ID = Regex("[A-Z][A-Z0-9_]*,[^,@\\s]+")

        @JvmField
        val SUPERADMIN = Role("SUPERADMIN")

        /** Reads a role from its string form; throws [IllegalArgumentException] for anything else. */
        @JvmStatic
        fun create(role: String): Role {
            val valid = if ('@' in role) {
                NAME.matches(role.substringBefore('@')) && ID.matches(role.substringAfter('@'))
            } else {
                NAME.matches(role) || ID.matches(role)
            }
            require(valid) { "Not a role: '$role'" }
            return Role(role)
        }

        @JvmStatic
        fun profileRole(id: Long): Role = Role("$PROFILE,$id")

        @JvmStatic
        fun userGroupRole(id: UUID): Role = Role("$USER_GROUP,$id")

        /** The role [roleName] on the item [itemId], e.g. `itemRole("READ", "WIKI_WIKI,<uuid>")`. */
        @JvmStatic
        fun itemRole(roleName: String, itemId: String): Role = create("$roleName@$itemId")

        /** The right to read the item [itemId] (a profile, a user group, ...). */
        @JvmStatic
        fun read(itemId: String): Role = itemRole(READ, itemId)

        /** The right to read the tenant, i.e. to belong to it. */
        @JvmStatic
        fun tenantRead(tenantId: UUID): Role = read("$TENANT,$tenantId")

        /** The right to write (create items) in [app] in the tenant: `WRITE@APP_<app>,<tenant uuid>`. */
        @JvmStatic
        fun writeApp(app: CoreApp, tenantId: UUID): Role = itemRole(WRITE, "$APP_PREFIX${app.name},$tenantId")

        /** The manager role of the tenant with the canonical id [tenant] (`TENANT,<uuid>`). */
        @JvmStatic
        fun manager(tenant: String): Role = itemRole(MANAGER, tenant)

        internal const val APP_PREFIX = "APP_"

        internal fun uuidOrNull(value: String): UUID? = try {
            UUID.fromString(value)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
