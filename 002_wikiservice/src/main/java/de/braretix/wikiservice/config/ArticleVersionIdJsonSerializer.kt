/*
 * Lets Jackson emit an ArticleVersionId as a plain JSON string, with the caller that constructs it
 * supplying the mapping from id to text.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.wikiservice.model.ArticleVersionId

/** Writes an [ArticleVersionId] as the string produced by the given function. */
class ArticleVersionIdJsonSerializer(private val toJsonSerializer: (ArticleVersionId) -> String): JsonSerializer<ArticleVersionId>() {
    /**
     * The function's result is written unchanged as a single JSON string value.
     */
    override fun serialize(value: ArticleVersionId, gen: JsonGenerator, serializers: SerializerProvider) =
        gen.writeString(this.toJsonSerializer(value))
}
