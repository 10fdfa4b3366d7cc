/*
 * Holds a user's profile as a data class and builds one from a KafkaProfile message; the name
 * fields, active and blocked can be changed in place, while the other fields stay fixed once
 * built.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.kafka.model.KafkaProfile
import de.braretix.wikiservice.model.ProfileId

import java.time.Instant

/**
 * Represents the users known profile.
 */
data class Profile(
    val id: ProfileId,
    val email: String?,
    var fullName: String,
    var firstName: String,
    var lastName: String,
    val profileUrl: String?,
    val imageUrl: String,
    var active: Boolean,
    var blocked: Boolean,
    val deleted: Boolean,
    val createdAt: Instant?,
    val updatedAt: Instant?
) {
    companion object {
        /**
         * Declared in the companion, so callers need Profile's companion in scope; fields are
         * copied by name, except that profileUrl takes the message's profileHash.
         */
        fun KafkaProfile.toProfile(): Profile {
            // createdAt and updatedAt are set to null, so a converted profile carries no
            // timestamps.
            return Profile(
                active = active,
                blocked = blocked,
                createdAt = null,
                deleted = deleted,
                email = email,
                firstName = firstName,
                fullName = fullName,
                id = id,
                imageUrl = imageUrl,
                lastName = lastName,
                profileUrl = profileHash,
                updatedAt = null
            )
        }
    }
}
