/*
 * Builds the API view of an archive record from a business Archive and the profile that archived
 * it.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Archive
import de.braretix.wikiservice.business.model.Profile
import java.time.Instant

data class ArchiveDto(
    val archivedBy: ProfileDto,
    val archivedAt: Instant,
) {
  companion object {
    /**
     * archivedBy comes from the given profile; only archivedAt is taken from the Archive.
     */
    fun Archive.toDto(profile: Profile) = ArchiveDto(
        with(ProfileDto) { profile.toDto() }, archivedAt
    )
  }
}
