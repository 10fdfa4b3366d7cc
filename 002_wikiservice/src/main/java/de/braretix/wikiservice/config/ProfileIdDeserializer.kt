/*
 * Converts JSON text into a ProfileId by passing the parser text straight to the injected
 * function, whose result or exception comes back unchanged.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.ProfileId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class ProfileIdDeserializer(
  private val toJsonDeserializer: (String) -> ProfileId
) : ValueDeserializer<ProfileId>() {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ProfileId {
    return toJsonDeserializer(p.string)
  }
}
