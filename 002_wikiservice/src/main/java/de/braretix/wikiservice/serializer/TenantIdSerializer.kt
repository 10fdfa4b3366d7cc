/*
 * A Jackson module that registers one serializer and one deserializer for TenantId. Any
 * ObjectMapper that installs it writes a tenant id as a JSON string and reads it back from one.
 */
package de.braretix.wikiservice.serializer

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import de.braretix.wikiservice.model.TenantId
import java.util.UUID

/**
 * A TenantId travels as its bare UUID; reading also accepts the "TENANT,<uuid>" form.
 */
class TenantIdSerializer : SimpleModule() {
    init {
        addSerializer(TenantId::class.java, object : JsonSerializer<TenantId>() {
            override fun serialize(value: TenantId?, gen: JsonGenerator?, provider: SerializerProvider?) {
                checkNotNull(gen).writeString(value?.id.toString())
            }
        })
        addDeserializer(TenantId::class.java, object : JsonDeserializer<TenantId>() {
            override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): TenantId {
                // substringAfter(',') returns the whole text when there is no comma, so both
                // "<uuid>" and "TENANT,<uuid>" parse. Text that is not a UUID makes
                // UUID.fromString throw IllegalArgumentException.
                return TenantId(UUID.fromString(checkNotNull(p).valueAsString.substringAfter(',')))
            }
        })
    }
}
