/*
 * Builds the read model of an article from its persisted row and one chosen version. The article
 * supplies the ids, the parent and the editing lock; the version supplies the title, the content
 * and the last change. Timestamps are converted to the JVM default zone. An editing lock survives
 * only while its start plus the allowed duration is not yet before the clock's current time.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.Article
import de.braretix.wikiservice.persistence.model.ArticleVersion
import de.braretix.wikiservice.util.parentIdOf
import java.time.Clock
import java.time.Instant
import java.time.OffsetDateTime
import java.util.TimeZone

data class ArticleDto(
    val id: ArticleId,
    val articleVersionId: ArticleVersionId,
    val wikiId: WikiId,
    val parentId: ParentId,
    val title: String,
    val content: String,
    val textContent: String,
    val createdAt: OffsetDateTime,
    val updatedAt: OffsetDateTime,
    override val updatedBy: ProfileId,
    val editingStartedAt: OffsetDateTime?,
    val editingStartedBy: ProfileId?,
    override val contactPerson: ProfileId?
) : WithContactPerson, WithUpdatedBy {

    companion object {
        /**
         * maxEditingTokenDuration is in seconds. A missing article id, version id, creation time
         * or update time throws IllegalStateException instead of producing a DTO.
         */
        fun Article.toDto(version: ArticleVersion, clock: Clock, maxEditingTokenDuration: Long): ArticleDto {
            val now = Instant.ofEpochMilli(clock.millis())
            // Example: a start at 10:00:00 with duration 300 expires after 10:05:00. At exactly
            // 10:05:00 the lock still counts, because isBefore is strict. A missing start counts
            // as outdated.
            val tokenIsOutdatedOrNotSet =
                this.editingStartedAt?.plusSeconds(maxEditingTokenDuration)?.isBefore(now) ?: true
            val editingStartedAt = if (tokenIsOutdatedOrNotSet)
                null else OffsetDateTime.ofInstant(this.editingStartedAt, TimeZone.getDefault().toZoneId())
            // Both lock fields are cleared by the same test, so an expired lock leaves neither its
            // time nor its author behind.
            val editingStartedBy = if (tokenIsOutdatedOrNotSet) null else this.editingStartedBy
            return ArticleDto(
                id = id ?: throw IllegalStateException("ArticleId must not be null"),
                articleVersionId = version.id ?: throw IllegalStateException("ArticleVersionId must not be null"),
                wikiId = wikiId,
                parentId = parentIdOf(this.parentId, this.parentType),
                title = version.title,
                content = version.content,
                textContent = version.textContent,
                createdAt = OffsetDateTime.ofInstant(checkNotNull(createdAt), TimeZone.getDefault().toZoneId()),
                updatedAt = OffsetDateTime.ofInstant(checkNotNull(version.updatedAt), TimeZone.getDefault().toZoneId()),
                updatedBy = version.modifiedBy,
                editingStartedAt = editingStartedAt,
                editingStartedBy = editingStartedBy,
                // Articles store no contact person.
                contactPerson = null
            )
        }
    }
}
