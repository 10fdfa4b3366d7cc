package de.braretix.search.shared.model

/**
 * An id with a canonical string form "<type>,<value>", e.g. "WIKI_ARTICLE,<uuid>" or "TENANT,<uuid>".
 */
interface Id {

    /**
     * The unique value of this id.
     */
    val value: Any

    /**
     * The canonical form "<type>,<value>" of this id.
     */
    fun toCanonicalId(): String

    companion object {
        const val SEPARATOR = ","

        /**
         * Creates a specific [Id] from a [canonical id][canonicalId]: everything after the first
         * separator is handed to [creator]. Throws IllegalArgumentException if the canonical id
         * has no type or no value, or if the created id is of another type.
         */
        fun <ID : Id> fromCanonicalId(canonicalId: String, creator: (String) -> ID): ID {
            val separatorIndex = canonicalId.indexOf(SEPARATOR)
            require(separatorIndex > 0 && separatorIndex < canonicalId.length - 1) {
                "Invalid canonical id: $canonicalId"
            }
            val type = canonicalId.substring(0, separatorIndex)
            val id = creator(canonicalId.substring(separatorIndex + 1))
            require(id.toCanonicalId().substringBefore(SEPARATOR) == type) {
                "$canonicalId is not a canonical id of ${id::class.simpleName}"
            }
            return id
        }
    }
}
