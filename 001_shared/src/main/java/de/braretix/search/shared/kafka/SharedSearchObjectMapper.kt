/*
 * Serializes and parses JSON through one Jackson mapper that is configured once in its init block.
 * A module writes every AnyId subclass as a single canonical-id string and reads SearchableId,
 * TenantId and ProfileId back through their own fromCanonicalId, so ids travel as text such as
 * "TENANT,<uuid>".
 */
package de.braretix.search.shared.kafka

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import de.braretix.search.shared.model.AnyId
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId

/**
 * The JSON mapper of the search client, for calls to the search service and for index queue
 * records. Ids are written as their canonical id, dates and instants as ISO-8601 strings, and
 * unknown properties are ignored when reading.
 */
object SharedSearchObjectMapper : ObjectMapper() {

    /**
     * Java deserialization of this object would otherwise create a second instance, so this
     * returns the singleton instead.
     */
    private fun readResolve(): Any = SharedSearchObjectMapper

    init {
        // Lets Jackson fill Kotlin constructors, so a queue message without types gets the default
        // empty set.
        registerModule(KotlinModule.Builder().build())
        registerModule(JavaTimeModule())
        registerModule(
            SimpleModule("SharedSearchIds")
                .addSerializer(AnyId::class.java, CanonicalIdSerializer)
                .addDeserializer(SearchableId::class.java, CanonicalIdDeserializer(SearchableId::class.java, SearchableId::fromCanonicalId))
                .addDeserializer(TenantId::class.java, CanonicalIdDeserializer(TenantId::class.java, TenantId::fromCanonicalId))
                .addDeserializer(ProfileId::class.java, CanonicalIdDeserializer(ProfileId::class.java, ProfileId::fromCanonicalId))
        )
        disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }

    /**
     * It is registered under the abstract AnyId, and Jackson's lookup also finds it for
     * subclasses, so no serializer is needed per id type.
     */
    private object CanonicalIdSerializer : StdSerializer<AnyId>(AnyId::class.java) {
        private fun readResolve(): Any = CanonicalIdSerializer

        override fun serialize(value: AnyId, gen: JsonGenerator, provider: SerializerProvider) {
            gen.writeString(value.toCanonicalId())
        }
    }

    private class CanonicalIdDeserializer<T : AnyId>(
        type: Class<T>,
        private val fromCanonicalId: (String) -> T,
    ) : StdDeserializer<T>(type) {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T {
            // A malformed id or an unknown type throws from fromCanonicalId and out of readValue,
            // and the index handler then skips that record.
            return fromCanonicalId(p.valueAsString)
        }
    }
}
