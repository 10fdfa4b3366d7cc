/*
 * Passes file operations straight through to DriveAPI. persistFile reuses the batch move with a
 * one-element set and picks its own id out of the returned map.
 */
package de.braretix.wikiservice.drive

import de.braretix.wikiservice.drive.model.InternalFileModel
import de.braretix.wikiservice.model.ProfileId
import org.springframework.stereotype.Service

@Service
class DriveService(
    val driveApi: DriveAPI,
) {
    fun persistFiles(
        ids: Set<String>,
        targetId: String,
        creator: ProfileId,
    ): Map<String, InternalFileModel> {
        return driveApi.persistFiles(ids, targetId, creator)
    }

    fun persistFile(
        id: String,
        targetId: String,
        creator: ProfileId,
    ): InternalFileModel {
        val file = persistFiles(setOf(id), targetId, creator)[id]
        // If the reply map has no entry under the requested id, the method throws rather than
        // returning null.
        if (file == null) {
            throw IllegalStateException("Failed to persist file with id=$id")
        }
        return file
    }

    fun copyFiles(ids: Set<String>): Map<String, String> {
        return driveApi.copyToTemp(ids)
    }

}
