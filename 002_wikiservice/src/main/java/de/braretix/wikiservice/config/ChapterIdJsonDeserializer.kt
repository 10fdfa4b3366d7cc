package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.wikiservice.model.ChapterId

/** Deserializes a [ChapterId] from the token text via the given function. */
class ChapterIdJsonDeserializer(private val toJsonDeserializer: (String) -> ChapterId):
    JsonDeserializer<ChapterId>() {
    /**
     * Reads the current token's text, so a JSON number arrives as its digits instead of being
     * rejected.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext) = this.toJsonDeserializer(p.text)
}
