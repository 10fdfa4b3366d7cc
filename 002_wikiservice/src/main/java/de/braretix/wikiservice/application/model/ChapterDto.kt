/*
 * Builds the response DTO of a chapter from the domain Chapter and from parts the caller has
 * already resolved. The chapter's own fields are copied. Its translation metadata is converted by
 * passing each contained chapter through the same toDto.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import de.braretix.wikiservice.translation.model.TranslationMetaData.Companion.map
import io.swagger.v3.oas.annotations.media.Schema
import java.time.Instant

/**
 * Response form of a Chapter together with the table-of-contents items below it.
 */
data class ChapterDto(
    val id: ChapterId,
    val wikiId: WikiId,
    val parentId: ParentId,
    val title: String,
    val content: ChapterContentDto,
    val createdAt: Instant,
    val updatedAt: Instant,
    val updatedBy: ProfileDto,
    val userInfo: UserInfoDto,
    val subscriptionState: SubscriptionState,
    @field:Schema(required = true)
    val translationMetaData: TranslationMetaData<ChapterDto>?,
) {
    companion object {
        /**
         * The untranslated source chapter gets the same content, editor, user info and
         * subscription state, and no metadata of its own.
         */
        fun toDto(
            chapter: Chapter,
            content: ChapterContentDto,
            updatedBy: ProfileDto,
            userInfo: UserInfoDto,
            subscriptionState: SubscriptionState,
        ): ChapterDto = with(chapter) {
            // Inside with(chapter), the parameters content, updatedBy, userInfo and
            // subscriptionState take precedence over any Chapter members with the same names, and
            // the other names read the chapter.
            ChapterDto(
                id = id,
                wikiId = wikiId,
                parentId = parentId,
                title = title,
                content = content,
                createdAt = createdAt,
                updatedAt = updatedAt,
                updatedBy = updatedBy,
                userInfo = userInfo,
                subscriptionState = subscriptionState,
                translationMetaData = translationMetaData?.map {
                    // This calls toDto again for the contained Chapter. A null translationMetaData
                    // gives null and never reaches this call.
                    toDto(it, content, updatedBy, userInfo, subscriptionState)
                },
            )
        }
    }
}
