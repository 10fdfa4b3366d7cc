package de.braretix.search.shared.model

/**
 * The id of a searchable entity; its canonical form is "<itemType>,<value>", e.g.
 * "WIKI_ARTICLE,<uuid>" (see [SearchType.itemType]).
 */
data class SearchableId(
    val type: SearchType,
    override val value: String,
) : AnyId() {

    override val idType: String
        get() = type.itemType

    val canonicalId: String
        get() = toCanonicalId()

    companion object {
        /**
         * Unknown item types throw IllegalStateException, a malformed id IllegalArgumentException.
         */
        fun fromCanonicalId(canonicalId: String): SearchableId =
            Id.fromCanonicalId(canonicalId) { value: String ->
                SearchableId(SearchType.fromItemType(canonicalId.substringBefore(Id.SEPARATOR)), value)
            }
    }
}
