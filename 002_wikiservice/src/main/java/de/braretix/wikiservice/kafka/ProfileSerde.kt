/*
 * Jackson-based JSON codec for KafkaProfile. The singleton acts as its own Serde, serializer and
 * deserializer, so it can be handed to Kafka in any of these roles. One shared ObjectMapper
 * ignores unknown JSON fields and registers the ProfileIdSerializer and TenantIdSerializer
 * modules. Jackson failures are rethrown as IllegalStateException on write and
 * IllegalArgumentException on read.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.kafka.model.KafkaProfile
import de.braretix.wikiservice.serializer.ProfileIdSerializer
import de.braretix.wikiservice.serializer.TenantIdSerializer
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.Serde
import org.apache.kafka.common.serialization.Serializer
import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

object ProfileSerde : Serde<KafkaProfile>, Serializer<KafkaProfile>, Deserializer<KafkaProfile> {
    /**
     * Ignoring unknown properties lets messages with extra fields still be read into KafkaProfile.
     */
    private val jsonMapper =
        ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(ProfileIdSerializer())
            .registerModule(TenantIdSerializer())

    /**
     * Both accessors return this same object, and configure and close do nothing, so every role
     * shares the one mapper.
     */
    override fun deserializer(): Deserializer<KafkaProfile> = this

    override fun serializer(): Serializer<KafkaProfile> = this

    override fun serialize(
        topic: String?,
        profile: KafkaProfile?,
    ): ByteArray =
        try {
            jsonMapper.writeValueAsBytes(profile)
        } catch (e: JacksonException) {
            throw IllegalStateException("Failed to serialize profile", e)
        }

    override fun deserialize(
        topic: String?,
        data: ByteArray?,
    ): KafkaProfile =
        try {
            jsonMapper.readValue(data, KafkaProfile::class.java)
        } catch (e: JacksonException) {
            throw IllegalArgumentException("Failed to deserialize data to Profile", e)
        }

    override fun configure(
        configs: Map<String?, *>?,
        isKey: Boolean,
    ) {}

    override fun close() {}
}
