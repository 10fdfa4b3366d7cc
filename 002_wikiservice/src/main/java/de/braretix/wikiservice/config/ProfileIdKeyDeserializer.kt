/*
 * Converts JSON object field names into map keys via the converter, which may return any type,
 * including null.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer

class ProfileIdKeyDeserializer(private val converter: (String) -> Any?) :
    KeyDeserializer() {
    override fun deserializeKey(key: String, ctxt: DeserializationContext): Any? {
        return converter(key)
    }
}
