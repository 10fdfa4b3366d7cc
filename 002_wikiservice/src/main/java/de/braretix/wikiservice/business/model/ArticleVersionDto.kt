/*
 * Carries one stored article version into the business layer. It turns the persistence entity's
 * nullable id and update instant into the non-null, zone-aware values this DTO requires.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.model.ArticleVersion
import java.time.OffsetDateTime
import java.util.TimeZone

data class ArticleVersionDto(
    val id: ArticleVersionId,
    val articleId: ArticleId,
    val title: String,
    val updatedAt: OffsetDateTime,
    override val updatedBy: ProfileId
) : WithUpdatedBy {

    companion object {
        /**
         * Throws IllegalStateException when id or updatedAt is null. The instant is rendered in
         * the JVM's default zone, so the offset follows host settings.
         */
        fun ArticleVersion.toDto() =
            ArticleVersionDto(
                checkNotNull(id) { "ArticleVersionId must not be null" },
                articleId,
                title,
                OffsetDateTime.ofInstant(checkNotNull(updatedAt), TimeZone.getDefault().toZoneId()),
                modifiedBy
            )
    }
}
