/*
 * Deserializes a SearchableId from the search shared model out of the current token's text, using
 * the function given at construction.
 */
package de.braretix.wikiservice.config

import de.braretix.search.shared.model.SearchableId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class SearchableIdDeserializer(
  private val toJsonDeserializer: (String) -> SearchableId
) : ValueDeserializer<SearchableId>() {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): SearchableId {
    return toJsonDeserializer(p.string)
  }
}
