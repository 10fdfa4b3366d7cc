package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.wikiservice.model.ChapterId

/** Writes a [ChapterId] as the string produced by the given function. */
class ChapterIdJsonSerializer(private val toJsonSerializer: (ChapterId) -> String): JsonSerializer<ChapterId>() {
    /**
     * The result is always written as a JSON string, quoted even when the function returns only
     * digits.
     */
    override fun serialize(value: ChapterId, gen: JsonGenerator, serializers: SerializerProvider) =
        gen.writeString(this.toJsonSerializer(value))
}
