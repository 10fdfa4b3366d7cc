/*
 * Converts a persisted chapter into a typed DTO that acts both as an Ancestor and as a record of
 * who last updated it.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.Chapter
import de.braretix.wikiservice.util.parentIdOf
import java.time.OffsetDateTime
import java.util.TimeZone

/**
 * id and title satisfy Ancestor, and updatedBy satisfies WithUpdatedBy.
 */
data class ChapterDto(
    override val id: ChapterId,
    val wikiId: WikiId,
    val parentId: ParentId,
    override val title: String,
    override val updatedBy: ProfileId,
    val createdAt: OffsetDateTime,
    val updatedAt: OffsetDateTime
) : Ancestor, WithUpdatedBy {

    companion object {
        /**
         * Wraps the raw entity fields in typed ids and merges parentId with parentType into one
         * ParentId. Throws IllegalStateException when id, createdAt or updatedAt is null, and
         * renders both timestamps in the JVM's default zone.
         */
        fun Chapter.toChapterDto() =
            ChapterDto(
                ChapterId(checkNotNull(id) { "ChapterId must not be null" }),
                WikiId(wikiId),
                parentIdOf(parentId, parentType),
                title,
                ProfileId(modifiedBy),
                OffsetDateTime.ofInstant(checkNotNull(createdAt), TimeZone.getDefault().toZoneId()),
                OffsetDateTime.ofInstant(checkNotNull(updatedAt), TimeZone.getDefault().toZoneId())
            )
    }
}
