/*
 * Typed id tagged WIKI_CHAPTER; it serves as a ParentId and an ItemId, and as a Hibernate
 * identifier generator.
 */
package de.braretix.wikiservice.model

import java.io.Serializable
import java.util.UUID
import org.hibernate.HibernateException
import org.hibernate.engine.spi.SharedSessionContractImplementor
import org.hibernate.id.IdentifierGenerator

class ChapterId : AbstractId, ParentId, ItemId, IdentifierGenerator {
    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    override fun type(): IdType {
        return IdType.WIKI_CHAPTER
    }

    @Throws(HibernateException::class)
    override fun generate(session: SharedSessionContractImplementor, obj: Any): Serializable {
        return ChapterId(UUID.randomUUID())
    }

    /**
     * Leaves id unset; reading it before assignment throws UninitializedPropertyAccessException.
     */
    constructor() {}
}
