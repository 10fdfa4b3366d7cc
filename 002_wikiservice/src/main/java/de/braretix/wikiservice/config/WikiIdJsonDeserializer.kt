/*
 * Creates a WikiId from the current JSON token's text by delegating to the converter given to the
 * constructor.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.wikiservice.model.WikiId

class WikiIdJsonDeserializer(private val converter: (String) -> WikiId) :
    JsonDeserializer<WikiId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): WikiId {
        // The text is handed over as it stands, without trimming.
        return converter(p.text)
    }
}
