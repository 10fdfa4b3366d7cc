package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.wikiservice.model.ProfileId

/** Writes a [ProfileId] as the string produced by the given function. */
class ProfileIdJsonSerializer(private val toJsonSerializer: (ProfileId) -> String): JsonSerializer<ProfileId>() {
    /**
     * The result is always written as a JSON string, quoted even when the function returns only
     * digits.
     */
    override fun serialize(value: ProfileId, gen: JsonGenerator, serializers: SerializerProvider) =
        gen.writeString(this.toJsonSerializer(value))
}
