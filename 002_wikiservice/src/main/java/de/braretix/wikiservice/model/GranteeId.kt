/*
 * Holds a grantee as a raw string and converts it on demand into a Role, then into a ProfileId or
 * UserGroupId when that Role is of the matching kind; Role.toGranteeId turns a Role back into a
 * GranteeId through its toString.
 */
package de.braretix.wikiservice.model

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.model.ProfileId.Companion.toProfileId
import de.braretix.wikiservice.model.UserGroupId.Companion.toUserGroupId
import jakarta.persistence.Embeddable
import java.io.Serializable

@Embeddable
data class GranteeId(var granteeId: String) : Serializable {

    fun toRole(): Role {
        return Role.create(granteeId)
    }

    fun toProfileId(): ProfileId? {
        return toRole().toProfileId()
    }

    fun toUserGroupId(): UserGroupId? {
        return toRole().toUserGroupId()
    }

    /**
     * Builds a Role up to twice, once for each check.
     */
    fun isProfileOrUserGroup(): Boolean {
        return toProfileId() != null || toUserGroupId() != null
    }

    override fun toString(): String {
        return granteeId
    }

    companion object {
        fun Role.toGranteeId(): GranteeId {
            return GranteeId(this.toString())
        }
    }
}
