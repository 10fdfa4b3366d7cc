/*
 * Permission id that also acts as a Hibernate IdentifierGenerator, so Hibernate can ask an
 * instance to mint a new id.
 */
package de.braretix.wikiservice.model

import org.hibernate.HibernateException
import org.hibernate.engine.spi.SharedSessionContractImplementor
import org.hibernate.id.IdentifierGenerator
import java.io.Serializable
import java.util.UUID

class PermissionId : AbstractId, IdentifierGenerator {

    @Suppress("unused")
    constructor() : super()

    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    override fun type(): IdType = IdType.PERMISSION

    /**
     * Ignores the session and entity; each call wraps a fresh random UUID in a new PermissionId.
     */
    @Throws(HibernateException::class)
    override fun generate(session: SharedSessionContractImplementor, obj: Any): Serializable {
        return PermissionId(UUID.randomUUID())
    }
}
