/*
 * Loads profiles by id and shapes each one for a caller, based on the caller's tenant. Profiles
 * that the authorization service admits to that tenant pass through as full DTOs, and all others
 * are masked.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.model.ProfileDto
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.ProfileStatus
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ProfileApplicationService @Autowired constructor(
    private val profileService: ProfileService,
    private val authorizationService: AuthorizationService
) {
    fun readByIds(profiles: Set<ProfileId>, authContext: AuthContext): Map<ProfileId, ProfileDto> {
        // The tenant comes from the caller's context, not from the requested profiles, so every
        // profile is checked against the caller's tenant.
        val tenantId = authContext.tenantId
        return profileService.readByIds(profiles)
            .mapValues { (profileId, profile) ->
                when {
                    authorizationService.mayProfileReadTenant(tenantId, profileId) -> with(ProfileDto) { profile.toDto() }
                    // profiles outside the tenant are returned as deleted, keeping only id and full name
                    else -> ProfileDto(profileId, profile.fullName, ProfileStatus.DELETED)
                }
            }
    }
}
