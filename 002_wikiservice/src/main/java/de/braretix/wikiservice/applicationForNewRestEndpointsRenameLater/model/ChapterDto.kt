/*
 * Maps a persisted chapter onto the DTO that carries it outward, adding the table of contents,
 * editor profile, user info and subscription flag that the caller has already resolved.
 */
package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.application.model.TableOfContentsDto
import de.braretix.wikiservice.application.model.UserInfoDto
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.Chapter
import de.braretix.wikiservice.util.parentIdOf
import java.time.OffsetDateTime
import java.util.TimeZone

data class ChapterDto(
    val id: ChapterId,
    val wikiId: WikiId,
    val parentId: ParentId,
    val title: String,
    val content: TableOfContentsDto,
    val createdAt: OffsetDateTime,
    val updatedAt: OffsetDateTime,
    val updatedBy: ProfileDto,
    val userInfo: UserInfoDto,
    val isSubscribed: Boolean,
) {
    companion object {
        /**
         * The chapter must already be saved, because a null id, createdAt or updatedAt makes
         * checkNotNull throw IllegalStateException. Raw ids are wrapped in their typed forms, and
         * the parent is built from both the stored parent id and its type. Both timestamps take
         * the JVM's default zone offset, so servers in different zones render the same row
         * differently.
         */
        fun Chapter.toDto(
            content: TableOfContentsDto,
            updatedBy: ProfileDto,
            userInfo: UserInfoDto,
            isSubscribed: Boolean,
        ) = ChapterDto(
            id = ChapterId(checkNotNull(id)),
            wikiId = WikiId(wikiId),
            parentId = parentIdOf(parentId, parentType),
            title = title,
            content = content,
            createdAt = OffsetDateTime.ofInstant(checkNotNull(createdAt), TimeZone.getDefault().toZoneId()),
            updatedAt = OffsetDateTime.ofInstant(checkNotNull(updatedAt), TimeZone.getDefault().toZoneId()),
            updatedBy = updatedBy,
            userInfo = userInfo,
            isSubscribed = isSubscribed,
        )
    }
}
