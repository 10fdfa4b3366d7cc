/*
 * Converts a business-layer version list item into a DTO whose timestamps are offset date-times in
 * the JVM's default time zone. The editor profile is passed in separately.
 */
package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.business.model.ArticleVersionListItem
import java.time.OffsetDateTime
import java.util.TimeZone

data class ArticleVersionDto(
    val id: ArticleVersionId,
    val articleId: ArticleId,
    val title: String,
    val createdAt: OffsetDateTime,
    val updatedAt: OffsetDateTime,
    val updatedBy: ProfileDto?,
) {
    companion object {
        /**
         * Throws IllegalStateException if createdAt or updatedAt is null, while updatedBy may be
         * null. The offset follows the server's default zone, so an instant of 12:00Z becomes
         * 14:00+02:00 where that zone is two hours ahead.
         */
        fun ArticleVersionListItem.toDto(updatedBy: ProfileDto?): ArticleVersionDto {
            return ArticleVersionDto(
                id = id,
                articleId = articleId,
                title = title,
                createdAt = OffsetDateTime.ofInstant(
                    checkNotNull(createdAt),
                    TimeZone.getDefault().toZoneId(),
                ),
                updatedAt = OffsetDateTime.ofInstant(
                    checkNotNull(updatedAt),
                    TimeZone.getDefault().toZoneId(),
                ),
                updatedBy = updatedBy,
            )
        }
    }
}
