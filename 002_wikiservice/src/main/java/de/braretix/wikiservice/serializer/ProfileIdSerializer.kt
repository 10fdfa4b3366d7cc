/*
 * Jackson module that writes a ProfileId as a JSON string of its id and reads it back by parsing
 * the token text as a Long.
 */
package de.braretix.wikiservice.serializer

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import de.braretix.wikiservice.model.ProfileId

class ProfileIdSerializer : SimpleModule() {
    init {
        addSerializer(ProfileId::class.java, object : JsonSerializer<ProfileId>() {
            override fun serialize(value: ProfileId?, gen: JsonGenerator?, provider: SerializerProvider?) {
                // checkNotNull throws IllegalStateException if Jackson passes no generator.
                checkNotNull(gen).writeString(value?.id.toString())
            }

        })
        addDeserializer(ProfileId::class.java, object : JsonDeserializer<ProfileId>() {
            override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): ProfileId {
                // Input such as "42" gives ProfileId(42); text that is not a Long throws
                // NumberFormatException.
                return ProfileId(checkNotNull(p).valueAsString.toLong())
            }
        })
    }
}
