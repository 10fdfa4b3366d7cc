package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.wikiservice.model.ArticleId

/** Writes an [ArticleId] as the string produced by the given function. */
class ArticleIdJsonSerializer(private val toJsonSerializer: (ArticleId) -> String): JsonSerializer<ArticleId>() {
    /**
     * The result is always written as a JSON string, quoted even when the function returns only
     * digits.
     */
    override fun serialize(value: ArticleId, gen: JsonGenerator, serializers: SerializerProvider) =
        gen.writeString(this.toJsonSerializer(value))
}
