/*
 * Immutable record of which profile archived an item and at what instant.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArchiveId
import de.braretix.wikiservice.model.ProfileId
import java.time.Instant

data class Archive(
    val id: ArchiveId,
    val archivedBy: ProfileId,
    val archivedAt: Instant
)
