/*
 * Serializable composite key pairing a user group UUID with a numeric profile id. A secondary
 * constructor builds it from role strings and throws IllegalStateException when a role does not
 * convert. Equality and hashing use both fields.
 */
package de.braretix.wikiservice.model

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.model.ProfileId.Companion.toProfileId
import de.braretix.wikiservice.model.UserGroupId.Companion.toUserGroupId
import java.io.Serializable
import java.util.UUID

data class UserGroupMemberId(
    var groupId: UUID,
    var profileId: Long
): Serializable {

    // Builds the id from the role strings of the group and the profile
    constructor(groupId: String, profileId: String): this(
        checkNotNull(Role.create(groupId).toUserGroupId()).id,
        checkNotNull(Role.create(profileId).toProfileId()).id
    )

    override fun toString(): String {
        return "USER_GROUP,$groupId@PROFILE,$profileId"
    }

    /**
     * Hashes the same two fields that equals compares, so equal keys always hash alike.
     */
    override fun hashCode(): Int {
        var result = groupId.hashCode()
        result = 31 * result + profileId.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserGroupMemberId) return false

        if (groupId != other.groupId) return false
        if (profileId != other.profileId) return false

        return true
    }


}
