/*
 * Hands the text of the current JSON token to the supplied function and returns the ParentId that
 * function builds.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.ParentId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class ParentIdDeserializer(
  private val toJsonDeserializer: (String) -> ParentId
) : ValueDeserializer<ParentId>() {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ParentId {
    return toJsonDeserializer(p.string)
  }
}
