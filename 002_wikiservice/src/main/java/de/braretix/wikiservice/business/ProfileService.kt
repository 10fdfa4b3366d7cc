/*
 * Maps business profiles to and from database rows through the repository: profiles are saved,
 * read in bulk as a map by id, or looked up singly, where getById wraps findById and throws
 * instead of returning null.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.model.Profile
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.ProfileRepository
import de.braretix.wikiservice.persistence.model.DbProfile
import de.braretix.wikiservice.util.mapToSet
import kotlin.jvm.optionals.getOrNull

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ProfileService
@Autowired
constructor(private val profileRepository: ProfileRepository) {

    /**
     * Save or Update the given profile.
     * NON-TRANSACTIONAL
     */
    fun save(profile: Profile) {
        profileRepository.save(DbProfile.toDbProfile(profile))
    }

    // Ids with no stored row are simply missing from the result, so asking for three ids where one
    // is unknown gives a two-entry map.
    fun readByIds(profileIds: Set<ProfileId>): Map<ProfileId, Profile> {
        return profileRepository
            .findAllById(profileIds.mapToSet { it.id })
            .associateBy { ProfileId(it.id) }
            .mapValues { DbProfile.toProfile(it.value) }
    }

    fun findById(profileId: ProfileId): Profile? {
        return profileRepository.findById(profileId.id).getOrNull()?.let {
            DbProfile.toProfile(it)
        }
    }

    // error throws IllegalStateException when findById returns null.
    fun getById(profileId: ProfileId): Profile {
        return findById(profileId)
            ?: error("Could not load Profile with $profileId. Profile does not exist.")
    }
}
