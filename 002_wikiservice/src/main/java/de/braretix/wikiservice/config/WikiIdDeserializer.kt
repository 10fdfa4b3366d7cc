/*
 * Reads the current token's text and converts it to a WikiId with the injected function;
 * WikiIdSerializer covers the opposite direction.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.WikiId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class WikiIdDeserializer(
  private val toJsonDeserializer: (String) -> WikiId
) : ValueDeserializer<WikiId>() {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): WikiId {
    return toJsonDeserializer(p.string)
  }
}
