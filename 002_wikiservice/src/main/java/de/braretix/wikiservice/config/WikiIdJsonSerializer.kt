package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.wikiservice.model.WikiId

/** Writes a [WikiId] as the string produced by the given function. */
class WikiIdJsonSerializer(private val toJsonSerializer: (WikiId) -> String): JsonSerializer<WikiId>() {
    /**
     * The result is always written as a JSON string, quoted even when the function returns only
     * digits.
     */
    override fun serialize(value: WikiId, gen: JsonGenerator, serializers: SerializerProvider) =
        gen.writeString(this.toJsonSerializer(value))
}
