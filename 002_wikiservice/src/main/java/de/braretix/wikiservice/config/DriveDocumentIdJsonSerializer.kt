/*
 * Lets Jackson emit a DriveDocumentId as a plain JSON string, with the caller choosing how the id
 * becomes text.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.wikiservice.model.DriveDocumentId

/** Writes a [DriveDocumentId] as the string produced by the given function. */
class DriveDocumentIdJsonSerializer(private val toJsonSerializer: (DriveDocumentId) -> String): JsonSerializer<DriveDocumentId>() {
    /**
     * Whatever text the function returns becomes a single JSON string value, unchanged.
     */
    override fun serialize(value: DriveDocumentId, gen: JsonGenerator, serializers: SerializerProvider) =
        gen.writeString(this.toJsonSerializer(value))
}
