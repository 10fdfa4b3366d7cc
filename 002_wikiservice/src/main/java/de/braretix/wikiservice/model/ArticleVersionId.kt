/*
 * Typed id tagged ARTICLE_VERSION that Hibernate can also use as an identifier generator.
 */
package de.braretix.wikiservice.model

import java.io.Serializable
import java.util.UUID
import org.hibernate.HibernateException
import org.hibernate.engine.spi.SharedSessionContractImplementor
import org.hibernate.id.IdentifierGenerator

class ArticleVersionId : AbstractId, IdentifierGenerator {
    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    override fun type(): IdType {
        return IdType.ARTICLE_VERSION
    }

    @Throws(HibernateException::class)
    override fun generate(session: SharedSessionContractImplementor, obj: Any): Serializable {
        return ArticleVersionId(UUID.randomUUID())
    }

    /**
     * Unlike ArticleId, the no-argument constructor assigns a random UUID, so id is set
     * immediately.
     */
    constructor() : super(UUID.randomUUID())
}
