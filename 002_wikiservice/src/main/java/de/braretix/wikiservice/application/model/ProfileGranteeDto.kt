/*
 * Represents a profile as a Grantee, adding image URL and profile status to the inherited id and
 * name.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.ProfileStatus

data class ProfileGranteeDto(
    override val id: GranteeId,
    override val name: String,
    val imageUrl: String,
    val status: ProfileStatus
) : Grantee
