/*
 * Serializes an ArticleId to JSON by writing the text returned from the supplied convert function.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.wikiservice.model.ArticleId

class ArticleIdSerializer(private val convert: (ArticleId) -> String) : JsonSerializer<ArticleId>() {

    override fun serialize(value: ArticleId, gen: JsonGenerator, serializers: SerializerProvider) {
        // The result is a single JSON string value, not an object.
        gen.writeString(convert(value))
    }
}
