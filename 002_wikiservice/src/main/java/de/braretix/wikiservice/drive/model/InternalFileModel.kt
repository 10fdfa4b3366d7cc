/*
 * An immutable data class holding one drive file's metadata: its owner, version id and number,
 * size, type and a Joda-Time modification time.
 */
package de.braretix.wikiservice.drive.model

import de.braretix.wikiservice.model.ProfileId
import org.joda.time.DateTime
import java.util.UUID

data class InternalFileModel(
    val id: UUID,
    val name: String,
    val ownerId: ProfileId,
    val lastModified: DateTime,
    val versionId: UUID,
    val version: Int,
    val size: Long,
    val extension: String,
    val mimeType: String
)
