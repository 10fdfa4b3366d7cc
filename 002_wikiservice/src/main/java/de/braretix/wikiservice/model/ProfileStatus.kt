/*
 * Maps the deleted, active and blocked flags of a Profile to a single status, checked in a fixed
 * precedence.
 */
package de.braretix.wikiservice.model

import de.braretix.wikiservice.business.model.Profile

enum class ProfileStatus {
    ACTIVE,
    INACTIVE,
    BLOCKED,
    INACTIVE_BLOCKED,
    DELETED,
    ;

    companion object {
        fun fromProfile(profile: Profile): ProfileStatus {
            // Hinweis: Die folgenden Abfragen müssen in dieser Reihenfolge bleiben.

            if (profile.deleted) {
                return DELETED
            }

            // Must run before the two single-flag checks; for example, a profile that is both
            // inactive and blocked would otherwise get INACTIVE.
            if (!profile.active && profile.blocked) {
                return INACTIVE_BLOCKED
            }

            if (!profile.active) {
                return INACTIVE
            }

            if (profile.blocked) {
                return BLOCKED
            }

            // es ist schon aktiv
            return ACTIVE
        }
    }
}
