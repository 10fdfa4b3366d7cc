package de.braretix.wikiservice.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.search.shared.model.SearchableId

/** Writes a [SearchableId] as the string produced by the given function. */
class SearchableIdJsonSerializer(private val toJsonSerializer: (SearchableId) -> String): JsonSerializer<SearchableId>() {
    /**
     * The result is always written as a JSON string, quoted even when the function returns only
     * digits here.
     */
    override fun serialize(value: SearchableId, gen: JsonGenerator, serializers: SerializerProvider) =
        gen.writeString(this.toJsonSerializer(value))
}
