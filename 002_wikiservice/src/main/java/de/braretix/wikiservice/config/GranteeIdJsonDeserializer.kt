/*
 * Reads a GranteeId by giving the current token's text to the converter passed in at construction.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.wikiservice.model.GranteeId

class GranteeIdJsonDeserializer(private val converter: (String) -> GranteeId) :
    JsonDeserializer<GranteeId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): GranteeId {
        // No check happens here, so rejecting bad text is up to the converter.
        return converter(p.text)
    }
}
