/*
 * Typed id tagged WIKI_ARTICLE in its text form; the same class also serves Hibernate as an
 * identifier generator.
 */
package de.braretix.wikiservice.model

import java.io.Serializable
import java.util.UUID
import org.hibernate.HibernateException
import org.hibernate.engine.spi.SharedSessionContractImplementor
import org.hibernate.id.IdentifierGenerator

/**
 * The ArticleId for the article aggregate.
 */
class ArticleId : AbstractId, ItemId, IdentifierGenerator {
    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    override fun type(): IdType {
        return IdType.WIKI_ARTICLE
    }

    @Throws(HibernateException::class)
    override fun generate(session: SharedSessionContractImplementor, obj: Any): Serializable {
        // Returns a new random ArticleId on each call; the session and entity are ignored.
        return ArticleId(UUID.randomUUID())
    }

    constructor() {}
}
