/*
 * Wiki id that serves as both a ParentId and an ItemId of type WIKI_WIKI, and also as a Hibernate
 * IdentifierGenerator.
 */
package de.braretix.wikiservice.model

import org.hibernate.HibernateException
import org.hibernate.engine.spi.SharedSessionContractImplementor
import org.hibernate.id.IdentifierGenerator
import java.io.Serializable
import java.util.UUID

class WikiId : AbstractId, ParentId, ItemId, IdentifierGenerator {

    @Suppress("unused")
    constructor() : super()

    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    override fun type(): IdType {
        return IdType.WIKI_WIKI
    }

    /**
     * Each call returns a new random UUID and ignores the session and entity.
     */
    @Throws(HibernateException::class)
    override fun generate(session: SharedSessionContractImplementor, obj: Any): Serializable {
        return WikiId(UUID.randomUUID())
    }

}
