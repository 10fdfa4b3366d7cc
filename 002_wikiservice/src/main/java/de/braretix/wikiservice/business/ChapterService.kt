/*
 * Reads, creates, updates and deletes wiki chapters through ChapterRepository, mapping stored rows
 * to Chapter or ChapterDto. Each write saves and flushes first, then has AncestorService refresh
 * the edited status of the parent chain, then passes the publishing of ChapterModifiedEvent to
 * transactionUtils.afterCommit. Deleting a chapter walks its subtree one level at a time and
 * deletes all of those chapters under one deletion id. It then hands the same ids and deletion id
 * to ArticleService. removeDeletedChapters later removes rows by deletion id.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.exceptions.ChapterNotFoundException
import de.braretix.wikiservice.business.exceptions.EmptyChapterTitleException
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.ChapterDto
import de.braretix.wikiservice.business.model.ChapterDto.Companion.toChapterDto
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ChapterModifiedEvent
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.ChapterRepository
import de.braretix.wikiservice.persistence.model.DbChapter
import de.braretix.wikiservice.persistence.model.DbChapter.Companion.toChapter
import de.braretix.wikiservice.util.TransactionUtils

import java.time.Instant
import java.util.UUID
import java.util.stream.Stream

import org.apache.commons.lang3.StringUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChapterService @Autowired constructor(
    private val chapterRepository: ChapterRepository,
    private val articleService: ArticleService,
    private val ancestorService: AncestorService,
    private val transactionUtils: TransactionUtils,
    internal val applicationEventPublisher: ApplicationEventPublisher,
) {

    @Transactional(readOnly = true)
    fun readBySubscriber(subscriber: ProfileId, page: Int, limit: Int): List<ChapterDto> {
        // Page numbers start at zero and sorting is by id ascending, so pages don't overlap.
        // PageRequest.of throws if page is negative or limit is below one.
        return chapterRepository.findAllBySubscriber(
            subscriber.id,
            PageRequest.of(page, limit, Sort.by(Sort.Direction.ASC, "id")),
        ).get().map { chapter: DbChapter -> chapter.toChapterDto() }.toList()
    }

    @Transactional
    fun read(chapterId: ChapterId): Chapter {
        // getReferenceById returns a lazy proxy, and toChapter loads it inside this transaction. A
        // missing id surfaces as an EntityNotFoundException at that point.
        val chapter = chapterRepository.getReferenceById(chapterId.id)
        return chapter.toChapter()
    }

    fun readAllIds(): Set<ChapterId> {
        // Loads every chapter entity only to collect ids; rows without an id are skipped.
        return chapterRepository.findAll().mapNotNull { it.id?.let(::ChapterId) }.toSet()
    }

    @Transactional
    fun exists(chapterId: ChapterId): Boolean {
        return chapterRepository.existsById(chapterId.id)
    }

    fun readByIds(ids: Set<ChapterId>): Map<ChapterId, Chapter> {
        // Returns early for an empty set without querying. Ids with no row are simply absent from
        // the result, while a returned row lacking an id throws ChapterNotFoundException.
        return if (ids.isEmpty()) {
            emptyMap()
        } else {
            chapterRepository.findByIds(ids.map { it.id }.toSet()).associate {
                (
                    it.id?.let(::ChapterId) ?: throw ChapterNotFoundException()
                    ) to it.toChapter()
            }
        }
    }

    /**
     * Ids of all chapters below the given one, at any depth; deleted chapters and their subtrees
     * are left out.
     */
    fun findDescendantChapterIdsByChapterId(chapterId: ChapterId): Set<ChapterId> =
        chapterRepository.findAllDescendantChapterIds(chapterId.id).map(::ChapterId).toSet()

    /**
     * Must be read inside a transaction and closed.
     */
    fun streamAllIds(): Stream<UUID> = chapterRepository.streamAllIds()

    fun readByParentIds(parentIds: Set<ParentId>): Map<ParentId, List<ChapterDto>> {
        val fromDB = chapterRepository.findByParentIds(parentIds.map { it.id }.toSet())
        // Every requested parent gets an entry. For example, with parents {A, B} where only A has
        // children, B maps to an empty list.
        return parentIds.map { id ->
            id to fromDB[id].orEmpty().map { it.toChapterDto() }
        }.toMap()
    }

    fun countByWikiIds(wikiIds: Set<WikiId>): Map<WikiId, Int> {
        val countsByWiki = chapterRepository.countByWikiIds(wikiIds.map { it.id }.toSet())
        // Wikis with no chapters map to 0, and the repository's Long counts are narrowed to Int.
        return wikiIds.associateWith { countsByWiki.getOrDefault(it.id, 0L).toInt() }.toMap()
    }

    @Transactional
    fun create(wiki: WikiId, parentId: ParentId, title: String, creator: ProfileId, position: Int): Chapter {
        // normalizeSpace trims and collapses inner whitespace, so "  My   Title " is stored as "My
        // Title".
        if (title.isBlank()) {
            throw EmptyChapterTitleException()
        }

        // Flushing writes the row now, so the returned Chapter reflects the stored row. Its
        // parent, time and modifier then drive the ancestor update.
        return chapterRepository.saveAndFlush(
            DbChapter(
                wiki.id,
                parentId,
                StringUtils.normalizeSpace(title),
                creator.id,
                relativePosition = position,
            ),
        )
            .toChapter()
            .also {
                ancestorService.updateEditedStatusForAncestors(it.parentId, it.updatedAt, it.modifiedBy)
                // The event is not published immediately; it is passed to afterCommit.
                transactionUtils.afterCommit {
                    applicationEventPublisher.publishEvent(ChapterModifiedEvent(it.id))
                }
            }
    }

    @Transactional
    fun update(id: ChapterId, title: String?, updater: ProfileId, chapterWasMoved: Boolean = false): Chapter {
        // A null title means no rename, but a blank non-null title is rejected.
        if (title?.isBlank() == true) {
            throw EmptyChapterTitleException()
        }

        val chapter = chapterRepository.getReferenceById(id.id)
        // && binds tighter than ||, so this reads as (title given and changed) or moved. The check
        // compares trimmed, not normalized, text. So "a  b" against a stored "a b" counts as a
        // change and writes the same value with a new modifier. Otherwise nothing is saved and no
        // event is sent.
        return if (title != null && title.trim() != chapter.title || chapterWasMoved) {
            if (title != null) {
                chapter.title = StringUtils.normalizeSpace(title)
            }
            chapter.modifiedBy = updater.id
            return chapterRepository.saveAndFlush(chapter).toChapter().also {
                ancestorService.updateEditedStatusForAncestors(it.parentId, it.updatedAt, it.modifiedBy)
                transactionUtils.afterCommit {
                    applicationEventPublisher.publishEvent(ChapterModifiedEvent(it.id))
                }
            }
        } else {
            chapter.toChapter()
        }
    }

    @Transactional
    fun delete(chapterId: ChapterId, deletionId: DeletionId, deleter: ProfileId) {
        val chapterToDelete = chapterRepository.getReferenceById(chapterId.id)
        // The parent is read from the chapter before its row is deleted, and stamped with the
        // current time and the deleter.
        ancestorService.updateEditedStatusForAncestors(DbChapter.getParent(chapterToDelete), Instant.now(), deleter)
        val descendantChapterIds = getAllChapterDescendantsByChapterParentIds(setOf(chapterId))
        val toDeletedChapterIds = setOf(chapterId).union(descendantChapterIds)
        // The chapter and all its descendants are deleted in one call sharing one deletion id.
        chapterRepository.deleteByIds(toDeletedChapterIds.map { it.id }.toSet(), deletionId.id)
        transactionUtils.afterCommit {
            toDeletedChapterIds.forEach {
                applicationEventPublisher.publishEvent(ChapterModifiedEvent(it))
            }
        }

        // Articles under any of the deleted chapters get the same deletion id.
        articleService.deleteByParentIds(toDeletedChapterIds, deletionId)
    }

    /**
     * Queries children of the previous level on each pass and stops at a level with none. For
     * example, with A→B, A→C and B→D, pass one yields {B, C}, pass two {D}, and pass three is
     * empty. The start ids themselves are not included.
     */
    private fun getAllChapterDescendantsByChapterParentIds(parentChapterIds: Set<ChapterId>): Set<ChapterId> {
        val descendants: MutableSet<ChapterId> = mutableSetOf()
        var nextParentChapterIds = parentChapterIds

        while (nextParentChapterIds.isNotEmpty()) {
            val childrenChapterIds =
                chapterRepository.findByParentIds(nextParentChapterIds.map { it.id }.toSet()).values.flatten()
                    .map { it.id?.let(::ChapterId) ?: throw ChapterNotFoundException() }
                    .toSet()
            descendants.addAll(childrenChapterIds)
            nextParentChapterIds = childrenChapterIds
        }
        return descendants
    }

    @Transactional
    fun deleteWikiChapters(wikiId: WikiId, deletionId: DeletionId) {
        // The repository returns the deleted chapters, and each gets an event after commit. Unlike
        // delete, ancestors are not updated here.
        val deletedChapters =
            chapterRepository.deleteByWikiId(wikiId.id, deletionId.id)
                .map { it.id?.let(::ChapterId) ?: throw ChapterNotFoundException() }
                .toSet()
        transactionUtils.afterCommit {
            deletedChapters.forEach {
                applicationEventPublisher.publishEvent(ChapterModifiedEvent(it))
            }
        }
    }

    @Transactional
    fun removeDeletedChapters(deletionIds: Set<DeletionId>) {
        // Removes the chapters recorded under any of the given deletion ids.
        chapterRepository.deleteAllByDeletionIds(deletionIds.map { it.id }.toSet())
    }
}
