/*
 * Creates a GranteeId from the current token's text with the injected function, so this class
 * holds no parsing logic of its own.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.GranteeId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class GranteeIdDeserializer(
  private val toJsonDeserializer: (String) -> GranteeId
) : ValueDeserializer<GranteeId>() {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): GranteeId {
    return toJsonDeserializer(p.string)
  }
}
