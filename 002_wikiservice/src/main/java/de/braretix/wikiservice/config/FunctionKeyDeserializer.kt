/*
 * Converts JSON object field names into map keys of type T by passing each name unchanged to a
 * supplied function.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer

class FunctionKeyDeserializer<T>(private val convert: (String) -> T) : KeyDeserializer() {

    override fun deserializeKey(key: String, ctxt: DeserializationContext): T =
        convert(key)
}
