/*
 * Embeddable tenant id built from a UUID or a string, typed as IdType.TENANT.
 */
package de.braretix.wikiservice.model

import jakarta.persistence.Embeddable
import java.util.UUID

@Embeddable
class TenantId : AbstractId {

    @Suppress("unused")
    constructor() : super()

    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    override fun type(): IdType {
        return IdType.TENANT
    }
}
