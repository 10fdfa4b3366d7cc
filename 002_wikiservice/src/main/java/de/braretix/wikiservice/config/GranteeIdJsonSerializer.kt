package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.wikiservice.model.GranteeId

/** Writes a [GranteeId] as the string produced by the given function. */
class GranteeIdJsonSerializer(private val toJsonSerializer: (GranteeId) -> String): JsonSerializer<GranteeId>() {
    /**
     * The result is always written as a JSON string, quoted even when the function returns only
     * digits.
     */
    override fun serialize(value: GranteeId, gen: JsonGenerator, serializers: SerializerProvider) =
        gen.writeString(this.toJsonSerializer(value))
}
