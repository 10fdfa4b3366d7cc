/*
 * Profile id as an embeddable Long that converts to and from a permission Role; the String
 * constructor goes through Role.create and the companion extension, while toString writes the
 * PROFILE,<id> form.
 */
package de.braretix.wikiservice.model

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.model.GranteeId.Companion.toGranteeId
import de.braretix.wikiservice.util.parseLongId
import jakarta.persistence.Embeddable
import java.io.Serializable

@Embeddable
data class ProfileId(var id: Long) : Serializable {
    /**
     * Throws IllegalStateException when the string gives no profile Role or no parsable Long.
     */
    constructor(id: String) : this(checkNotNull(Role.create(id).toProfileId()).id)

    fun toRole(): Role {
        return Role.profileRole(id)
    }

    fun toGranteeId(): GranteeId {
        return toRole().toGranteeId()
    }

    override fun toString(): String {
        return "PROFILE,$id"
    }

    companion object {
        fun Role.toProfileId(): ProfileId? {
            return if (!isProfileRole()) {
                null
            } else {
                parseLongId(asString())?.let { ProfileId(it) }
            }
        }
    }
}
