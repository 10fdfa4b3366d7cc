/*
 * Adapts a caller-supplied parse function into a Jackson KeyDeserializer for reading map keys from
 * JSON.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer

class ParsedKeyDeserializer(private val keyToValue: (String) -> Any) : KeyDeserializer() {
    /**
     * Errors raised by keyToValue are not caught here, and ctxt goes unused.
     */
    override fun deserializeKey(key: String, ctxt: DeserializationContext): Any? = keyToValue(key)
}
