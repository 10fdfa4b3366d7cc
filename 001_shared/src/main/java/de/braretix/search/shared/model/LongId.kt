package de.braretix.search.shared.model

/**
 * The super type for all [Id]s of type [Long].
 */
sealed class LongId : AnyId() {
    
    /**
     * The unique value of this id.
     */
    abstract override val value: Long
    
    companion object {
        /**
         * Creates the specific [LongId] from a [canonical id][canonicalId].
         */
        fun <ID : LongId> fromCanonicalId(canonicalId: String, creator: (Long) -> ID): ID {
            // A value that is not a valid Long makes toLong throw NumberFormatException before
            // creator runs.
            return Id.fromCanonicalId(canonicalId) { value: String -> creator(value.toLong()) }
        }
    }
}
