/*
 * Converts a business Wiki into a WikiDto, adding the editor profile and the caller's manager and
 * subscription flags. It also turns the wiki's creation and update instants into offset
 * date-times.
 */
package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.business.model.Wiki
import java.time.OffsetDateTime
import java.util.TimeZone

data class WikiDto(
        val id: WikiId,
        val title: String,
        val description: String,
        val isManager: Boolean,
        val isSubscribed: Boolean,
        val tenantId: TenantId,
        val createdAt: OffsetDateTime,
        val updatedAt: OffsetDateTime,
        val updatedBy: ProfileDto
) {
    companion object {
        /**
         * Read once when the companion is initialised, so later changes to the JVM default time
         * zone do not change the offsets used.
         */
        private val zoneId = TimeZone.getDefault().toZoneId()
        fun Wiki.toDto(editor: ProfileDto, isManager: Boolean, isSubscribed: Boolean) = WikiDto(
                id = this.id,
                title = this.title,
                description = this.description,
                isManager = isManager,
                isSubscribed = isSubscribed,
                tenantId = this.tenantId,
                createdAt = OffsetDateTime.ofInstant(checkNotNull(this.createdAt), zoneId),
                updatedAt = OffsetDateTime.ofInstant(checkNotNull(this.updatedAt), zoneId),
                updatedBy = editor
        )
    }
}
