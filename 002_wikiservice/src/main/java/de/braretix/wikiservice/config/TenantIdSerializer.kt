/*
 * Encodes a TenantId as plain JSON text, using the convert function supplied when the serializer
 * is built.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.wikiservice.model.TenantId

class TenantIdSerializer(private val convert: (TenantId) -> String) : JsonSerializer<TenantId>() {

    override fun serialize(value: TenantId, gen: JsonGenerator, serializers: SerializerProvider) {
        // Only the converted string is emitted.
        gen.writeString(convert(value))
    }
}
