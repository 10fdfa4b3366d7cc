/*
 * JPA entity for the OriginalLanguage table, storing one language string per item id, plus
 * inherited audit fields.
 */
package de.braretix.wikiservice.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

@Suppress("PropertyName")
@Entity
@Table(name = "OriginalLanguage")
data class DbOriginalLanguage(
    @Id val itemId: String,
    val language: String,
) : AuditModel()
