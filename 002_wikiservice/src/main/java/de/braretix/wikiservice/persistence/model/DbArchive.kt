/*
 * JPA entity for the Archive table, recording which item of which IdType was archived, when and by
 * whom, with companion converters to the business Archive. The conversion keeps only the id,
 * archiving profile and timestamp, so itemType and itemId stay on the entity.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.Archive
import de.braretix.wikiservice.model.ArchiveId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID
import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes

@Entity
@Table(name = "Archive")
data class DbArchive(
    @Id val id: UUID,
    @Enumerated(EnumType.STRING) val itemType: IdType,
    var itemId: UUID,
    @JdbcTypeCode(SqlTypes.TIMESTAMP) val archivedAt: Instant,
    val archivedBy: Long,
) : AuditModel() {
    companion object {
        fun DbArchive.toArchive() = Archive(
            ArchiveId(id),
            ProfileId(archivedBy),
            archivedAt,
        )

        /**
         * This is the plain-argument form of the extension. It has its own JVM name because both
         * would otherwise compile to the same signature.
         */
        @JvmName("toArchiveOf") fun toArchive(dbArchive: DbArchive) = dbArchive.toArchive()
    }
}
