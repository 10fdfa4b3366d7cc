package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.wikiservice.model.ProfileId

/** Deserializes a [ProfileId] from the token text via the given function. */
class ProfileIdJsonDeserializer(private val toJsonDeserializer: (String) -> ProfileId):
    JsonDeserializer<ProfileId>() {
    /**
     * Reads the current token's text, so a JSON number arrives as its digits instead of being
     * rejected.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext) = this.toJsonDeserializer(p.text)
}
