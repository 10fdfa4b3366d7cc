/*
 * Holds a wiki's id, title, description, tenant and last modifier, with column mappings for each
 * field; JPA uses the no-argument constructor, while code builds instances through the full
 * constructor.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Embedded
import jakarta.persistence.EmbeddedId
import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes

/**
 * Not an entity: the wiki table is mapped by DbWiki.
 */
class Wiki : DeletionFlagModel {
    @EmbeddedId
    @AttributeOverride(name = "id", column = Column(name = "id"))
    lateinit var id: WikiId

    /**
     * Hibernate maps the title to a long character SQL type instead of a default-length varchar.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    lateinit var title: String

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    lateinit var description: String

    /**
     * The wrapped id of TenantId is stored in the tenantId column.
     */
    @Embedded
    @AttributeOverride(name = "id", column = Column(name = "tenantId"))
    lateinit var tenantId: TenantId

    @Embedded
    @AttributeOverride(name = "id", column = Column(name = "modifiedBy"))
    lateinit var modifiedBy: ProfileId

    // JPA
    constructor() : super()
    /**
     * Only the id inside deletionId reaches DeletionFlagModel, and null when deletionId is null.
     */
    constructor(
            id: WikiId,
            title: String,
            description: String,
            tenantId: TenantId,
            modifiedBy: ProfileId,
            deletionId: DeletionId? = null
    ) : super(deletionId?.id) {
        this.id = id
        this.title = title
        this.description = description
        this.tenantId = tenantId
        this.modifiedBy = modifiedBy
    }
}
