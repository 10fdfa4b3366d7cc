/*
 * User group id as an embeddable UUID that converts to and from a permission Role; toString writes
 * the USER_GROUP,<uuid> form.
 */
package de.braretix.wikiservice.model

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.model.GranteeId.Companion.toGranteeId
import jakarta.persistence.Embeddable
import java.io.Serializable
import java.util.UUID

@Embeddable
data class UserGroupId(var id: UUID) : Serializable {
    /**
     * Throws IllegalStateException when the string does not make a user group Role.
     */
    constructor(id: String) : this(checkNotNull(Role.create(id).toUserGroupId()).id)

    fun toRole(): Role {
        return Role.userGroupRole(id)
    }

    fun toGranteeId(): GranteeId {
        return toRole().toGranteeId()
    }

    override fun toString(): String {
        return "USER_GROUP,$id"
    }

    companion object {
        fun Role.toUserGroupId(): UserGroupId? {
            return if (isUserGroupRole()) {
                // Read only after isUserGroupRole holds.
                UserGroupId(userGroupId.get())
            } else {
                null
            }
        }
    }
}
