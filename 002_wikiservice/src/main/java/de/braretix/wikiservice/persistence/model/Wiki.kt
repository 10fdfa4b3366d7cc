package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Embedded
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity
import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes

/**
 * id and title implement the Ancestor members.
 */
@Entity
class Wiki : DeletionFlagModel, Ancestor {
    @EmbeddedId
    @AttributeOverride(name = "id", column = Column(name = "id"))
    override lateinit var id: WikiId

    /**
     * LONGVARCHAR stops title and description from being bound to a length-limited varchar column.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    override lateinit var title: String

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    lateinit var description: String

    /**
     * Each embedded id field is renamed to its own column. Without this, tenantId and modifiedBy
     * would both map to id, next to the primary key.
     */
    @Embedded
    @AttributeOverride(name = "id", column = Column(name = "tenantId"))
    lateinit var tenantId: TenantId

    @Embedded
    @AttributeOverride(name = "id", column = Column(name = "modifiedBy"))
    lateinit var modifiedBy: ProfileId

    // JPA
    constructor() : super()
    constructor(
            id: WikiId,
            title: String,
            description: String,
            tenantId: TenantId,
            modifiedBy: ProfileId,
            deletionId: DeletionId? = null
    ) : super(deletionId) {
        this.id = id
        this.title = title
        this.description = description
        this.tenantId = tenantId
        this.modifiedBy = modifiedBy
    }
}
