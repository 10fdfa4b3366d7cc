/*
 * Serves chapter reads, creation, moves and renames, deletion and content counts. Each public
 * method first finds the wiki that the chapter or its target parent belongs to, runs the matching
 * AuthContext check, and then hands the work to the business services. Every result passes through
 * toChapterDto. That method gathers subscription state, the last modifier's profile, the table of
 * contents, translation and user info into one ChapterDto. The configured maximum nesting depth
 * (default 5) goes into every chapter content payload.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.ChapterContentDto
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.ContentCountDto
import de.braretix.wikiservice.application.model.CreateOrUpdateChapterDto
import de.braretix.wikiservice.application.model.ProfileDto.Companion.toDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.AncestorService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.ChapterService
import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.SubscriptionService
import de.braretix.wikiservice.business.TableOfContentsService
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.translation.TranslationService

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class ChapterApplicationService(
    private val chapterService: ChapterService,
    private val articleService: ArticleService,
    private val profileService: ProfileService,
    private val userInfoApplicationService: UserInfoApplicationService,
    private val subscriptionService: SubscriptionService,
    private val tableOfContentsService: TableOfContentsService,
    private val ancestorService: AncestorService,
    private val deletionService: DeletionService,
    private val translationService: TranslationService,
    @Value("\${service.maxChapterNestingDepth:5}")
    private val maxChapterDepth: Int,
) {
    /**
     * Only read passes a translation language on; every other method relies on toChapterDto's null
     * default.
     */
    fun read(chapterId: ChapterId, translationLanguage: String?, authContext: AuthContext): ChapterDto {
        val chapter = chapterService.read(chapterId)
        authContext.checkReadWiki(chapter.wikiId)
        return toChapterDto(chapter, authContext, translationLanguage)
    }

    fun getContentCount(
        chapterId: ChapterId,
        authContext: AuthContext
    ): ContentCountDto {
        val chapter = chapterService.read(chapterId)
        authContext.checkReadWiki(chapter.wikiId)
        // The chapter itself is added to its descendants by union so that articles directly under
        // it are counted too. The chapter count covers only descendants: a chapter with two
        // sub-chapters reports 2, while articles are counted across 3 parent ids.
        val descendantChapterIds = chapterService.findDescendantChapterIdsByChapterId(chapterId)
        val count = articleService.countByParentIds(descendantChapterIds.union(setOf(chapterId)))
        val archivedCount = articleService.countArchivedByParentIds(descendantChapterIds.union(setOf(chapterId)))
        return ContentCountDto(descendantChapterIds.size.toLong(), count, archivedCount)
    }

    fun create(chapter: CreateOrUpdateChapterDto, authContext: AuthContext): ChapterDto {
        // The request carries only a parent id, so the wiki is resolved through the ancestors of
        // that parent.
        val wikiId = ancestorService.getAncestorWikiId(chapter.parentId)
        authContext.checkWriteWiki(wikiId)
        val position = ancestorService.getNextPositionForParent(chapter.parentId)
        // The nesting depth is checked before chapterService.create runs, so no chapter is stored
        // under a parent that is already too deep.
        ancestorService.checkMaxNestingDepthOfNewChapter(chapter.parentId)

        return toChapterDto(
                chapterService.create(
                    wikiId,
                    chapter.parentId,
                    chapter.title,
                    authContext.user,
                    position
                ), authContext
            )
    }

    fun update(chapterId: ChapterId, chapter: CreateOrUpdateChapterDto, authContext: AuthContext): ChapterDto {
        // The current and target wikis are both resolved. A move across wikis needs
        // checkMoveWikiContent for both of them, while a move within one wiki needs only write
        // access.
        val fromWikiId = ancestorService.getAncestorWikiId(chapterId)
        val toWikiId = ancestorService.getAncestorWikiId(chapter.parentId)

        if (toWikiId != fromWikiId)
            authContext.checkMoveWikiContent(fromWikiId, toWikiId)
        else
            authContext.checkWriteWiki(fromWikiId)

        // The move runs before the title update, and its returned flag tells chapterService.update
        // whether the parent really changed.
        val hasChangedParentId = ancestorService.moveChapter(chapterId, chapter.parentId, authContext.user)

        val savedChapter = chapterService.update(
            chapterId,
            chapter.title,
            authContext.user,
            hasChangedParentId
        )

        return toChapterDto(savedChapter, authContext)
    }

    fun delete(chapterId: ChapterId, authContext: AuthContext): ChapterDto {
        // The chapter is read before deletion, so the returned DTO is built from that earlier
        // state.
        val chapter = chapterService.read(chapterId)
        authContext.checkWriteWiki(chapter.wikiId)
        // A deletion record is created first, and its id is passed to the chapter deletion.
        val deletionId = deletionService.create(chapterId, authContext.user)
        chapterService.delete(chapterId, deletionId, authContext.user)

        return toChapterDto(chapter, authContext)
    }

    private fun toChapterDto(chapter: Chapter, authContext: AuthContext, translationLanguage: String? = null): ChapterDto {
        val subscriptionState = subscriptionService.readChapter(chapter.id, authContext.user).subscriptionState
        // If chapter.modifiedBy is null, the set is empty, and the checkNotNull below throws
        // IllegalStateException. The same happens when no profile is found for that id.
        val modifiedBy = profileService.readByIds(setOfNotNull(chapter.modifiedBy))

        val chapterContent = ChapterContentDto(
            chapter.wikiId,
            chapter.id,
            maxChapterDepth,
            tableOfContentsService.getSortedTOCElements(chapter.id, chapter.wikiId, translationLanguage, authContext)
        )

        val translatedChapter = translationService.translate(chapter, translationLanguage, authContext.tenantId)

        return ChapterDto.toDto(
            translatedChapter,
            chapterContent,
            checkNotNull(modifiedBy[chapter.modifiedBy]).toDto(),
            userInfoApplicationService.getUserInfo(chapter.wikiId, authContext),
            subscriptionState
        )
    }
}
