/*
 * Turns a JSON token into an ArticleId by handing the token's text to the injected function, so
 * the parsing rule stays with whoever constructs this deserializer.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.ArticleId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class ArticleIdDeserializer(
  private val toJsonDeserializer: (String) -> ArticleId
) : ValueDeserializer<ArticleId>() {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ArticleId {
    return toJsonDeserializer(p.string)
  }
}
