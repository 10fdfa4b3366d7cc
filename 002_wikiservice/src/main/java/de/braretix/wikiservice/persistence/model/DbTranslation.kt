/*
 * JPA entity for the Translation table, holding the text of an item's field in one language under
 * its own UUID key.
 */
package de.braretix.wikiservice.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Suppress("PropertyName")
@Entity
@Table(name = "Translation")
data class DbTranslation(
    @Id val id: UUID,
    val itemId: String,
    val fieldId: String,
    val language: String,
    val text: String,
) : AuditModel()
