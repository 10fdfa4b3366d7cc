/*
 * Builds a TenantId from JSON text, leaving the whole conversion to the function passed to the
 * constructor.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.TenantId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class TenantIdDeserializer(
  private val toJsonDeserializer: (String) -> TenantId
) : ValueDeserializer<TenantId>() {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): TenantId {
    return toJsonDeserializer(p.string)
  }
}
