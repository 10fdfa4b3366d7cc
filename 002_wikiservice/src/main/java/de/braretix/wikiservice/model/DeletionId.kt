/*
 * Typed id tagged DELETION whose generate method returns a new random DeletionId for Hibernate.
 */
package de.braretix.wikiservice.model

import java.io.Serializable
import java.util.UUID
import org.hibernate.HibernateException
import org.hibernate.engine.spi.SharedSessionContractImplementor
import org.hibernate.id.IdentifierGenerator

class DeletionId : AbstractId, IdentifierGenerator {
    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    override fun type(): IdType {
        return IdType.DELETION
    }

    @Throws(HibernateException::class)
    override fun generate(session: SharedSessionContractImplementor, obj: Any): Serializable {
        return DeletionId(UUID.randomUUID())
    }

    /**
     * Leaves id unset until assigned, so toString or hashCode would throw
     * UninitializedPropertyAccessException before then.
     */
    constructor() {}
}
