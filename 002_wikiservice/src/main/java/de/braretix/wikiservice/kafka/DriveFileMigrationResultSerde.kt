/*
 * Turns DriveFileMigrationResult values into JSON bytes and back for Kafka. One singleton acts as
 * Serde, Serializer and Deserializer, so serializer and deserializer both return the object
 * itself. A shared Jackson ObjectMapper does the work and has ArticleIdSerializer registered as a
 * module. Jackson failures are rethrown as IllegalStateException when writing and as
 * IllegalArgumentException when reading, while configure and close do nothing.
 */
package de.braretix.wikiservice.kafka

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import de.braretix.wikiservice.kafka.model.DriveFileMigrationResult
import de.braretix.wikiservice.serializer.ArticleIdSerializer

import java.io.IOException

import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.Serde
import org.apache.kafka.common.serialization.Serializer

object DriveFileMigrationResultSerde: Serde<DriveFileMigrationResult>, Serializer<DriveFileMigrationResult>,
    Deserializer<DriveFileMigrationResult> {
    /**
     * Built once when the object is initialised; ignoring unknown properties lets messages that
     * carry extra fields still deserialize.
     */
    private val jsonMapper = ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .apply { registerModule(ArticleIdSerializer()) }

    override fun deserializer(): Deserializer<DriveFileMigrationResult> {
        return this
    }

    override fun serializer(): Serializer<DriveFileMigrationResult> {
        return this
    }

    override fun serialize(topic: String?, driveFileMigrationResult: DriveFileMigrationResult?): ByteArray {
        return try {
            jsonMapper.writeValueAsBytes(driveFileMigrationResult)
        } catch (e: JsonProcessingException) {
            throw IllegalStateException("Failed to serialize DriveMediaIdUpdate", e)
        }
    }

    override fun deserialize(topic: String?, data: ByteArray?): DriveFileMigrationResult {
        return try {
            jsonMapper.readValue(data, DriveFileMigrationResult::class.java)
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to DriveMediaIdUpdate", e)
        }
    }

    override fun configure(configs: MutableMap<String, *>?, isKey: Boolean) {
    }

    override fun close() {
    }
}
