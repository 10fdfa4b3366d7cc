/*
 * Builds a DriveDocumentId from the current JSON token's text by passing it to the injected
 * converter.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.wikiservice.model.DriveDocumentId

class DriveDocumentIdJsonDeserializer(private val converter: (String) -> DriveDocumentId) :
    JsonDeserializer<DriveDocumentId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DriveDocumentId {
        // The converter owns validation, and any exception it throws is not caught here.
        return converter(p.text)
    }
}
