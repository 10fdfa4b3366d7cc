/*
 * Converts between the business Profile and its stored row: toDbProfile unwraps the ProfileId to
 * its Long and copies every field, and toProfile wraps it back. The audit timestamps are copied in
 * both directions as well.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.Profile
import de.braretix.wikiservice.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * A profile as delivered by the persons topic, keyed by the plain profile id.
 */
@Entity
@Table(name = "Profile")
class DbProfile(
    @Id var id: Long,
    var email: String?,
    var fullName: String,
    var firstName: String,
    var lastName: String,
    var profileUrl: String?,
    var imageUrl: String,
    var active: Boolean,
    var blocked: Boolean,
    var deleted: Boolean,
) : AuditModel() {
    companion object {
        /**
         * Example: a profile with ProfileId(7) becomes a row with id 7.
         */
        fun toDbProfile(profile: Profile): DbProfile = DbProfile(
            id = profile.id.id,
            email = profile.email,
            fullName = profile.fullName,
            firstName = profile.firstName,
            lastName = profile.lastName,
            profileUrl = profile.profileUrl,
            imageUrl = profile.imageUrl,
            active = profile.active,
            blocked = profile.blocked,
            deleted = profile.deleted,
        ).also {
            // The timestamps belong to AuditModel rather than to the constructor, so they are set
            // on the entity after it is built.
            it.createdAt = profile.createdAt
            it.updatedAt = profile.updatedAt
        }

        /**
         * Timestamps pass through as they are, null included, so a row that was never saved still
         * converts; DbArticleHeading throws in that case instead.
         */
        fun toProfile(dbProfile: DbProfile): Profile = Profile(
            id = ProfileId(dbProfile.id),
            email = dbProfile.email,
            fullName = dbProfile.fullName,
            firstName = dbProfile.firstName,
            lastName = dbProfile.lastName,
            profileUrl = dbProfile.profileUrl,
            imageUrl = dbProfile.imageUrl,
            active = dbProfile.active,
            blocked = dbProfile.blocked,
            deleted = dbProfile.deleted,
            createdAt = dbProfile.createdAt,
            updatedAt = dbProfile.updatedAt,
        )
    }
}
