/*
 * Builds an ArticleVersionId from the current JSON token's text using the supplied function; any
 * exception that function throws passes out of deserialize unchanged.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.ArticleVersionId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class ArticleVersionIdDeserializer(
  private val toJsonDeserializer: (String) -> ArticleVersionId
) : ValueDeserializer<ArticleVersionId>() {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ArticleVersionId {
    return toJsonDeserializer(p.string)
  }
}
