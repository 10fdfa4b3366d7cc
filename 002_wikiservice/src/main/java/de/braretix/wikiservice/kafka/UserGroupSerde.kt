/*
 * Converts KafkaUserGroup records to and from JSON bytes for Kafka through one stateless object
 * that acts as serde, serializer and deserializer at once. A single Jackson mapper is built when
 * the object initializes. Its module writes the two id types as plain strings and rebuilds them
 * from strings. Both conversion methods use that mapper and wrap Jackson failures in standard
 * exceptions.
 */
package de.braretix.wikiservice.kafka

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import de.braretix.wikiservice.kafka.model.KafkaUserGroup
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.Serde
import org.apache.kafka.common.serialization.Serializer
import java.io.IOException

object UserGroupSerde : Serde<KafkaUserGroup>, Serializer<KafkaUserGroup>, Deserializer<KafkaUserGroup> {
    /**
     * Unknown JSON fields are skipped rather than failing, so messages with extra properties still
     * decode.
     */
    private val jsonMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    init {
        val module = SimpleModule()
        // Each id is written as the JSON string of its toString(); a null id reaches writeString
        // as null, which Jackson emits as JSON null.
        module.addSerializer(UserGroupId::class.java, object : JsonSerializer<UserGroupId?>() {
            override fun serialize(value: UserGroupId?, gen: JsonGenerator?, serializers: SerializerProvider?) {
                checkNotNull(gen).writeString(value?.toString())
            }
        })
        module.addSerializer(TenantId::class.java, object : JsonSerializer<TenantId?>() {
            override fun serialize(value: TenantId?, gen: JsonGenerator?, serializers: SerializerProvider?) {
                checkNotNull(gen).writeString(value?.toString())
            }
        })
        // Reading takes the current token's text and passes it to the constructor, so it relies on
        // the same string form the serializers above write.
        module.addDeserializer(UserGroupId::class.java, object : JsonDeserializer<UserGroupId>() {
            override fun deserialize(
                p: JsonParser?,
                ctxt: DeserializationContext?
            ): UserGroupId {
                return UserGroupId(checkNotNull(p).valueAsString)
            }
        })
        module.addDeserializer(TenantId::class.java, object : JsonDeserializer<TenantId>() {
            override fun deserialize(
                p: JsonParser?,
                ctxt: DeserializationContext?
            ): TenantId {
                return TenantId(checkNotNull(p).valueAsString)
            }
        })
        // The module is registered in init, after the mapper property is set, so the id handling
        // is in place before any record is converted.
        jsonMapper.registerModule(module)
    }

    /**
     * Nothing is configured or released, and isKey is ignored, so one instance serves every use.
     */
    override fun configure(configs: Map<String, *>?, isKey: Boolean) {
    }

    override fun close() {
    }

    override fun deserializer(): Deserializer<KafkaUserGroup> {
        return this
    }

    override fun serializer(): Serializer<KafkaUserGroup> {
        return this
    }

    override fun serialize(topic: String?, userGroup: KafkaUserGroup?): ByteArray {
        try {
            return jsonMapper.writeValueAsBytes(userGroup)
        } catch (ex: JsonProcessingException) {
            throw IllegalStateException("Failed to serialize userGroup", ex)
        }
    }

    override fun deserialize(topic: String?, data: ByteArray?): KafkaUserGroup? {
        try {
            // A null payload, such as a tombstone record, yields null instead of an error.
            if (data == null) {
                return null
            }
            return jsonMapper.readValue(data, KafkaUserGroup::class.java)
        } catch (ex: IOException) {
            // IOException also covers Jackson parse and mapping errors, so every read failure
            // surfaces as IllegalArgumentException.
            throw IllegalArgumentException("Failed to deserialize data to userGroup", ex)
        }
    }
}
