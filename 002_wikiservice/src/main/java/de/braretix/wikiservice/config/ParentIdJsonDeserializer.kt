/*
 * Maps the current JSON token's text to a ParentId through the injected converter function.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.wikiservice.model.ParentId

class ParentIdJsonDeserializer(private val converter: (String) -> ParentId) :
    JsonDeserializer<ParentId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ParentId {
        // A numeric token also reaches the converter, as its text.
        return converter(p.text)
    }
}
