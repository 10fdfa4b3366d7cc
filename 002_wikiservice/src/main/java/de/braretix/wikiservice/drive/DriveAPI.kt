/*
 * Wraps a REST client for two Drive calls. persistFiles posts temporary file ids, a target item
 * and an owner to /tmp/move, then parses the raw JSON body with its own mapper into one
 * InternalFileModel per key. copyToTemp posts document ids to /tmp/copy and returns the body map
 * as received. Both calls raise PersistFilesError, carrying the requested ids, when the status is
 * not 200.
 */
package de.braretix.wikiservice.drive

import de.braretix.wikiservice.drive.exceptions.PersistFilesError
import de.braretix.wikiservice.drive.model.InternalFileModel
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.config.ProfileIdDeserializer
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Component
import org.springframework.web.client.RestClient
import org.springframework.web.client.toEntity
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.module.SimpleModule
import tools.jackson.datatype.joda.JodaModule
import tools.jackson.module.kotlin.KotlinModule

@Component
class DriveAPI(@Qualifier("driveRestClient") private val rest: RestClient) {
    /**
     * The mapper is built here rather than taken from the container; it has Joda and Kotlin
     * support, reads ProfileId from a value via toLong, and ignores response fields that
     * InternalFileModel lacks.
     */
    private val mapper: JsonMapper = JsonMapper.builder()
        .addModule(JodaModule())
        .addModule(KotlinModule.Builder().build())
        .addModule(SimpleModule().addDeserializer(ProfileId::class.java, ProfileIdDeserializer { ProfileId(it.toLong()) }))
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .build()

    fun persistFiles(tempIds: Set<String>, targetId: String, creator: ProfileId): Map<String, InternalFileModel> {
        val response = rest
            .post()
            .uri("/tmp/move")
            .body(
                mapOf(
                    "targetItemId" to targetId,
                    "tempFileIds" to tempIds,
                    "ownerId" to creator.id,
                )
            )
            .retrieve()
            .toEntity(String::class.java)

        // Only exactly 200 passes, so another success code such as 201 or 204 is still treated as
        // a failure.
        if (response.statusCode != HttpStatus.OK) {
            throw PersistFilesError(tempIds, response.statusCode)
        }

        return deserializeTmpMove(response.body as String)
    }

    fun copyToTemp(documents: Set<String>): Map<String, String> {
        val response = rest
            .post()
            .uri("/tmp/copy")
            .body(
                documents
            )
            .retrieve()
            .toEntity<Map<String, String>>()

        if (response.statusCode != HttpStatus.OK) {
            throw PersistFilesError(documents, response.statusCode)
        }

        // A 200 reply without a body yields an empty map instead of null.
        return response.body ?: emptyMap()
    }

    private fun deserializeTmpMove(input: String): Map<String, InternalFileModel> {
        @Suppress("UNCHECKED_CAST")
        val map = mapper.readValue(input, Map::class.java) as Map<Any, Any>
        // Keys are turned into strings through a template, and each value is converted on its own;
        // one entry that fails conversion aborts the whole result as an IllegalArgumentException.
        return map.mapKeys { "${it.key}" }.mapValues {
            try {
                mapper.convertValue(it.value, InternalFileModel::class.java)
            } catch (e: Exception) {
                throw IllegalArgumentException(e)
            }
        }
    }
}
