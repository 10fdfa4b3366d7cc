// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.kafka

import de.braretix.permission.client.model.Role

/** Publishes who holds item roles. */
interface MultiRoleAssignmentProducer {

    /** Each item role gets exactly the listed grantee roles; an empty list takes the role from everyone. */
    fun publishRoleReplacements(replacements: Map<Role, List<Role>>): PermissionOffsets

    /**
     * Runs [block], which publishes every assignment of the roles [roleNames] on items of [itemType]; such assignments
     * it did not publish are removed.
     */
    fun republishForItemRoles(itemType: String, roleNames: Set<String>, block: () -> Unit)
}
