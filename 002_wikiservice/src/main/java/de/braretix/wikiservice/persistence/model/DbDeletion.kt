/*
 * Entity recording one deletion: the kind of item and its id, when it was deleted, and which
 * profile id deleted it.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.IdType

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.time.Instant
import java.util.UUID

import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes

/**
 * EnumType.STRING stores the constant name, so renaming an IdType constant breaks existing rows.
 */
@Entity
@Table(name = "Deletion")
data class DbDeletion(
    @Id
    val id: UUID,
    @Enumerated(EnumType.STRING)
    val itemType: IdType,
    var itemId: UUID,
    @JdbcTypeCode(SqlTypes.TIMESTAMP)
    val deletedAt: Instant,
    val deletedBy: Long,
)
