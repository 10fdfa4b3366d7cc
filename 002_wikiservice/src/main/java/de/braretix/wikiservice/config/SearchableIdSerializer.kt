/*
 * Writes a SearchableId from the shared search model into JSON as a string made by the injected
 * convert function.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.search.shared.model.SearchableId

class SearchableIdSerializer(private val convert: (SearchableId) -> String) : JsonSerializer<SearchableId>() {

    override fun serialize(value: SearchableId, gen: JsonGenerator, serializers: SerializerProvider) {
        // Emits one string token per value.
        gen.writeString(convert(value))
    }
}
