// Stand-in for the drive service's internal API (can't be had here): see the README.
package de.braretix.stubs.server

import java.net.URLConnection
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds temporary files (uploaded here, or copied from stored ones) and stores them under a new id when they are
 * moved to an item. A temp id it never saw is taken as an empty file named after the id.
 */
internal class DriveStandIn {

    private class StoredFile(val name: String, val size: Long) {
        val extension = name.substringAfterLast('.', "").lowercase()
        val mimeType: String = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
    }

    private val temporary = ConcurrentHashMap<String, StoredFile>()
    /** Stored files by their id and by the temp id they were moved from (the id the wiki keeps in its content). */
    private val stored = ConcurrentHashMap<String, StoredFile>()

    val routes: Map<String, Route> = mapOf(
        "POST /internal/tmp" to ::upload,
        "POST /internal/tmp/move" to ::move,
        "POST /internal/tmp/copy" to ::copy,
    )

    /** `POST /internal/tmp?name=<file name>` with the file's bytes as body: a new temp file. */
    private fun upload(call: Call) {
        val file = StoredFile(requireNotNull(call.param("name")) { "name is required" }, call.body.size.toLong())
        val id = UUID.randomUUID().toString()
        temporary[id] = file
        call.json(mapOf("id" to id, "name" to file.name, "size" to file.size, "extension" to file.extension, "mimeType" to file.mimeType))
    }

    /** Body `{targetItemId, tempFileIds, ownerId}`; answers the stored file of each temp id. */
    private fun move(call: Call) {
        val request = call.readJson().asMap()
        val target = requireNotNull(request["targetItemId"]) { "targetItemId is required" }
        val owner = requireNotNull(request["ownerId"]) { "ownerId is required" }.toString().removePrefix("PROFILE,").toLong()
        val moved = request["tempFileIds"].asList().map { it.toString() }.associateWith { tempId ->
            val file = temporary.remove(tempId) ?: StoredFile(tempId, 0)
            val id = UUID.randomUUID().toString()
            stored[id] = file
            stored[tempId] = file
            mapOf(
                "id" to id, "name" to file.name, "ownerId" to owner, "lastModified" to Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(),
                "versionId" to UUID.randomUUID().toString(), "version" to 1, "size" to file.size, "extension" to file.extension,
                "mimeType" to file.mimeType, "targetItemId" to target,
            )
        }
        call.json(moved)
    }

    /** Body: a list of file ids; answers a new temp id for each, holding a copy of the file. */
    private fun copy(call: Call) {
        val copies = call.readJson().asList().map { it.toString() }.associateWith { fileId ->
            UUID.randomUUID().toString().also { temporary[it] = stored[fileId] ?: temporary[fileId] ?: StoredFile(fileId, 0) }
        }
        call.json(copies)
    }
}
