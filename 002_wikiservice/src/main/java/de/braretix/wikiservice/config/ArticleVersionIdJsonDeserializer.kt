package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.wikiservice.model.ArticleVersionId

/** Deserializes an [ArticleVersionId] from the token text via the given function. */
class ArticleVersionIdJsonDeserializer(private val toJsonDeserializer: (String) -> ArticleVersionId):
    JsonDeserializer<ArticleVersionId>() {
    /**
     * Reads the current token's text, so a JSON number arrives as its digits instead of being
     * rejected outright.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext) = this.toJsonDeserializer(p.text)
}
