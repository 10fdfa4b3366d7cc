/*
 * Writes a WikiId as a JSON string using the injected function's text; for a round trip,
 * WikiIdDeserializer's function must accept that text.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.WikiId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class WikiIdSerializer(
  private val toJsonSerializer: (WikiId) -> String,
) : ValueSerializer<WikiId>() {
  override fun serialize(
    value: WikiId,
    gen: JsonGenerator,
    serializers: SerializationContext,
  ) {
    gen.writeString(toJsonSerializer(value))
  }
}
