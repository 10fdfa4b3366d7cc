/*
 * Produces a SearchableId from the current token's text using the supplied converter; unlike the
 * other deserializers here, its target type comes from the shared search model package.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.search.shared.model.SearchableId

class SearchableIdJsonDeserializer(private val converter: (String) -> SearchableId) :
    JsonDeserializer<SearchableId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): SearchableId {
        return converter(p.text)
    }
}
