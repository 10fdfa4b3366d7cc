/*
 * Reads the current token's text and lets the constructor-supplied function turn it into a
 * ChapterId, so any validation happens in that function.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.ChapterId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class ChapterIdDeserializer(
  private val toJsonDeserializer: (String) -> ChapterId
) : ValueDeserializer<ChapterId>() {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChapterId {
    return toJsonDeserializer(p.string)
  }
}
