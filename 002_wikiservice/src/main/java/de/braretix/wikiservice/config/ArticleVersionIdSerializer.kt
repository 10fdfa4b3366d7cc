/*
 * Renders an ArticleVersionId in JSON output as text, leaving the mapping from ID to string to the
 * injected function.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.wikiservice.model.ArticleVersionId

class ArticleVersionIdSerializer(private val convert: (ArticleVersionId) -> String) : JsonSerializer<ArticleVersionId>() {

    override fun serialize(value: ArticleVersionId, gen: JsonGenerator, serializers: SerializerProvider) {
        // Whatever convert returns is written as one JSON string value.
        gen.writeString(convert(value))
    }
}
