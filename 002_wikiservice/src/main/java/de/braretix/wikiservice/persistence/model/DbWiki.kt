/*
 * JPA entity for the Wiki table. It holds a wiki's texts, cover image, tenant, last editor and
 * approval flags as plain UUID, Long and Boolean columns, and passes its deletion id up to
 * DeletionFlagModel. toWiki turns a loaded row into the business Wiki and wraps each raw id in its
 * value type.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.DriveDocumentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.util.UUID

import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes

@Entity
@Table(name = "Wiki")
class DbWiki : DeletionFlagModel {
    @Id
    lateinit var id: UUID

    /**
     * Mapped to the LONGVARCHAR JDBC type instead of the default string mapping; description below
     * uses the same type.
     */
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    lateinit var title: String

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    lateinit var description: String

    var coverImageDocumentId: UUID? = null

    lateinit var tenantId: UUID

    var modifiedBy: Long = 0

    var approvalProcessEnabled: Boolean = false

    var writersMayApprove: Boolean = false

    constructor(
        id: UUID,
        title: String,
        description: String,
        coverImageDocumentId: UUID? = null,
        tenantId: UUID,
        modifiedBy: Long,
        deletionId: UUID? = null,
        approvalProcessEnabled: Boolean,
        writersMayApprove: Boolean,
    ) : super(deletionId) {
        this.id = id
        this.title = title
        this.description = description
        this.coverImageDocumentId = coverImageDocumentId
        this.tenantId = tenantId
        this.modifiedBy = modifiedBy
        this.approvalProcessEnabled = approvalProcessEnabled
        this.writersMayApprove = writersMayApprove
    }

    /**
     * JPA needs a no-arg constructor to create loaded entities. HIDDEN stops Kotlin callers from
     * using it, so the lateinit fields are left for the provider to fill.
     */
    @Deprecated("No-arg constructor is hidden from direct usage", level = DeprecationLevel.HIDDEN)
    constructor() {}

    companion object {
        /**
         * createdAt and updatedAt are inherited audit fields. checkNotNull throws
         * IllegalStateException if either is still null when converting.
         */
        fun DbWiki.toWiki(): Wiki {
            return Wiki(
                id = WikiId(id),
                title = title,
                description = description,
                coverImageDocumentId = coverImageDocumentId?.let { DriveDocumentId(it) },
                tenantId = TenantId(tenantId),
                modifiedBy = ProfileId(modifiedBy),
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
                approvalProcessEnabled = approvalProcessEnabled,
                writersMayApprove = writersMayApprove,
            )
        }
    }
}
