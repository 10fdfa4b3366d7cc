package de.braretix.search.shared.model

/**
 * The id of a user profile; its canonical form is "PROFILE,<n>".
 */
data class ProfileId(override val value: Long) : LongId() {

    override val idType: String
        get() = TYPE

    companion object {
        const val TYPE = "PROFILE"

        fun fromCanonicalId(canonicalId: String): ProfileId = LongId.fromCanonicalId(canonicalId, ::ProfileId)
    }
}
