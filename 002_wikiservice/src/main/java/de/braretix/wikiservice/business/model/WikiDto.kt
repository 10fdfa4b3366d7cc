/*
 * Turns a persisted Wiki entity into a business-layer WikiDto through the companion extension
 * toDto. The entity's modifiedBy becomes updatedBy, and contactPerson is always null. Stored
 * instants become offset timestamps in the JVM default zone.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.Wiki

import java.time.OffsetDateTime
import java.util.TimeZone

data class WikiDto(
        override val id: WikiId,
        override val title: String,
        val description: String,
        val tenantId: TenantId,
        val createdAt: OffsetDateTime,
        val updatedAt: OffsetDateTime,
        override val updatedBy: ProfileId,
        override val contactPerson: ProfileId?
) : Ancestor, WithContactPerson, WithUpdatedBy {
    companion object {
        fun Wiki.toDto(): WikiDto {
            // An entity without an id, such as one not yet saved, fails here with
            // IllegalArgumentException; missing timestamps below fail with IllegalStateException.
            val id = requireNotNull(id) {
                "WikiId must not be null"
            }
            // The default zone is read on every call, so changing the JVM default changes the
            // offsets of later conversions.
            val zoneId = TimeZone.getDefault().toZoneId();
            return WikiDto(
                    id = id,
                    title = this.title,
                    description = this.description,
                    tenantId = this.tenantId,
                    createdAt = OffsetDateTime.ofInstant(checkNotNull(this.createdAt), zoneId),
                    updatedAt = OffsetDateTime.ofInstant(checkNotNull(this.updatedAt), zoneId),
                    updatedBy = this.modifiedBy,
                    // Wikis store no contact person.
                    contactPerson = null
            )
        }
    }
}
