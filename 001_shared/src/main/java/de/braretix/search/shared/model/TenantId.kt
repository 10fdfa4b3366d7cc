package de.braretix.search.shared.model

import java.util.UUID

/**
 * The id of a tenant; its canonical form is "TENANT,<uuid>".
 */
data class TenantId(override val value: UUID) : AnyId() {

    override val idType: String
        get() = TYPE

    companion object {
        const val TYPE = "TENANT"

        fun fromCanonicalId(canonicalId: String): TenantId =
            Id.fromCanonicalId(canonicalId) { value: String -> TenantId(UUID.fromString(value)) }
    }
}
