/*
 * Jackson module that writes ArticleId as a JSON string of its toString form and reads it back by
 * passing the token's text to the ArticleId constructor. It must be registered on an ObjectMapper
 * for these mappings to apply.
 */
package de.braretix.wikiservice.serializer

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule

import de.braretix.wikiservice.model.ArticleId

class ArticleIdSerializer : SimpleModule() {

    init {
        addSerializer(ArticleId::class.java, object : JsonSerializer<ArticleId>() {
            override fun serialize(value: ArticleId?, gen: JsonGenerator?, provider: SerializerProvider?) {
                // A missing generator throws IllegalStateException; a null id is written through
                // writeString(null).
                checkNotNull(gen).writeString(value?.toString())
            }
        })
        addDeserializer(ArticleId::class.java, object : JsonDeserializer<ArticleId>() {
            override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): ArticleId {
                // A missing parser likewise throws IllegalStateException before any id is built.
                return ArticleId(checkNotNull(p).valueAsString)
            }

        })
    }

}
