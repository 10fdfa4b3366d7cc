/*
 * Deserializes a DriveDocumentId by passing the parser's current text to the injected converter;
 * the deserialization context is not used.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.DriveDocumentId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class DriveDocumentIdDeserializer(
  private val toJsonDeserializer: (String) -> DriveDocumentId
) : ValueDeserializer<DriveDocumentId>() {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DriveDocumentId {
    return toJsonDeserializer(p.string)
  }
}
