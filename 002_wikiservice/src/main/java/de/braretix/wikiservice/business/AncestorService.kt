/*
 * Resolves where chapters and articles sit in the wiki tree, whose parents are either a chapter or
 * the wiki itself, and uses that to validate and carry out moves. loadAncestors fetches whole
 * parent chains level by level into one shared map, and the private getAncestors turns that map
 * into root-first chains per parent. The chains feed edit-status stamping, nesting-depth and cycle
 * checks, and the two move operations. A move across wikis also rewrites wikiId on descendant
 * chapters and articles and re-creates article permissions. Change events are registered with
 * transactionUtils.afterCommit instead of being published at once.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.exceptions.ChapterNotFoundException
import de.braretix.wikiservice.business.exceptions.CircularyAncestryException
import de.braretix.wikiservice.business.exceptions.ParentNotFoundException
import de.braretix.wikiservice.business.exceptions.WikiNotFoundException
import de.braretix.wikiservice.business.model.Ancestor
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.ChapterNestingException
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleUpdatedEvent
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ChapterModifiedEvent
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.model.WikiModifiedEvent
import de.braretix.wikiservice.persistence.ArticleRepository
import de.braretix.wikiservice.persistence.ChapterRepository
import de.braretix.wikiservice.persistence.WikiRepository
import de.braretix.wikiservice.persistence.model.DbChapter
import de.braretix.wikiservice.persistence.model.DbChapter.Companion.toChapter
import de.braretix.wikiservice.persistence.model.DbWiki.Companion.toWiki
import de.braretix.wikiservice.util.TransactionUtils
import de.braretix.wikiservice.util.parentIdOf
import java.time.Instant
import kotlin.math.max
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * maxChapterDepth comes from service.maxChapterNestingDepth and is 5 when that property is unset;
 * it caps the number of chapter levels below a wiki.
 */
@Service
class AncestorService @Autowired constructor(
    private val permissionService: PermissionService,
    private val chapterRepository: ChapterRepository,
    private val articleRepository: ArticleRepository,
    private val wikiRepository: WikiRepository,
    @Value("\${service.maxChapterNestingDepth:5}") private val maxChapterDepth: Int,
    private val transactionUtils: TransactionUtils,
    internal val applicationEventPublisher: ApplicationEventPublisher
) {
    /**
     * Delegates to the batch form. The elvis branch passes the id as WikiId, or null when it is a
     * chapter id.
     */
    fun getAncestorWikiId(parentId: ParentId) = getAncestorWikiIds(setOf(parentId))[parentId]
            ?: throw WikiNotFoundException(parentId as? WikiId)

    /**
     * Needs no ancestor walk: every chapter row stores its wikiId, so one query resolves all
     * chapter ids. Wiki ids map to themselves without any database check.
     */
    fun getAncestorWikiIds(parentIds: Set<ParentId>): Map<ParentId, WikiId> {
        val (parentChapterIds, parentWikiIds) = groupByType(parentIds)

        // wiki-chapter id -> wiki id
        val chapterIdsToWikiId = chapterRepository.findByIds(parentChapterIds.map { it.id }.toSet())
                .map { ChapterId(checkNotNull(it.id)).to(WikiId(it.wikiId)) }.toMap().also {
                    // Any requested chapter id with no row in the result fails the whole call with
                    // ChapterNotFoundException, not just that entry.
                    for (id in parentChapterIds) {
                        if (!it.containsKey(id)) throw ChapterNotFoundException(id)
                    }
                }

        // Keys are ChapterId or WikiId, so the two maps cannot overlap when merged.
        val wikiIdsToSelf = parentWikiIds.associateBy { it }
        return wikiIdsToSelf + chapterIdsToWikiId
    }

    /**
     * Returns a flat set over the whole wiki at any depth, skipping rows with a deletionId.
     */
    fun getDescendants(wikiId: WikiId): Set<AbstractId> {
        val chapterIds = chapterRepository.findAllByWikiIdAndDeletionIdIsNull(wikiId.id).map { ChapterId(checkNotNull(it.id)) }.toSet()
        val articleIds = articleRepository.findAllByWikiIdAndDeletionIdIsNull(wikiId.id).map { ArticleId(it.id) }.toSet()
        return chapterIds + articleIds
    }

    fun getAncestors(firstAncestor: ParentId): List<Ancestor> {
        return getAncestors(setOf(firstAncestor)).getOrDefault(firstAncestor, listOf())
    }

    /**
     * All chains share one loaded map, so common ancestors are fetched once however many ids are
     * asked for.
     */
    fun getAncestors(firstAncestor: Set<ParentId>): Map<ParentId, List<Ancestor>> {
        val loadedAncestors = loadAncestors(firstAncestor)

        return firstAncestor.map {
            it to getAncestors(loadedAncestors, it)
        }.toMap()
    }

    /**
     * Walks from parentId up to the wiki, inserting each ancestor at index 0 so the result runs
     * root first. Example: chapter C2 under C1 under wiki W gives [W, C1, C2]. The walk stops at
     * the first ancestor that is not a Chapter, which is the wiki.
     */
    private tailrec fun getAncestors(loadedAncestors: Map<ParentId, Ancestor>, parentId: ParentId?,
                                     ancestors: MutableList<Ancestor> = mutableListOf()
    ): List<Ancestor> {
        if (parentId == null) {
            return ancestors
        }

        // A parent that loadAncestors did not load, for example a missing wiki row, ends here as
        // ParentNotFoundException.
        val ancestor = loadedAncestors[parentId] ?: throw ParentNotFoundException(parentId)
        ancestors.add(0, ancestor)
        // Being tailrec, the walk is a loop and does not grow the stack with depth.
        return getAncestors(loadedAncestors, getParentId(ancestor), ancestors)
    }

    /**
     * Only a Chapter carries a parent, so reaching any other Ancestor returns null and ends the
     * walk.
     */
    private fun getParentId(ancestor: Ancestor): ParentId? {
        return if (ancestor is Chapter) {
            ancestor.parentId
        } else null
    }

    /**
     * Loads all ancestors of [firstAncestors] from the database with as few queries as possible
     */
    private tailrec fun loadAncestors(
        firstAncestors: Set<ParentId>,
        loadedAncestors: MutableMap<ParentId, Ancestor> = mutableMapOf(),
        parentWikiIds: MutableSet<WikiId> = mutableSetOf()
    ): Map<ParentId, Ancestor> {
        // Only true on a first call with an empty set; recursive calls always have something
        // loaded or gathered.
        if (firstAncestors.isEmpty() && loadedAncestors.isEmpty() && parentWikiIds.isEmpty()) {
            return mapOf()
        }

        // Wiki ids are only collected here and fetched in one query once no chapter ids remain.
        // Example: {C2} loads C2 (parent C1), then C1 (parent W), then W, so three queries for a
        // chain of depth three.
        val (parentChapterIds, parentWikiIdsOfThisIteration) = groupByType(firstAncestors)
        parentWikiIds.addAll(parentWikiIdsOfThisIteration)

        if (parentChapterIds.isEmpty()) {
            loadedAncestors.putAll(wikiRepository.findByIds(parentWikiIds.map { it.id }.toSet()).entries.associate {
                WikiId(it.key) to it.value.toWiki()
            })
            return loadedAncestors
        }

        // A row without an id raises ChapterNotFoundException. An id with no row is simply absent
        // from the map and surfaces later in getAncestors.
        val newLoadedAncestors = chapterRepository.findByIds(parentChapterIds.map { it.id }.toSet()).map {
            it.id?.let { id -> ChapterId(id) }?.to(it.toChapter())
                    ?: throw ChapterNotFoundException()
        }.toMap()
        loadedAncestors.putAll(newLoadedAncestors)

        // Parents already loaded are skipped, so chains that merge are not queried twice. Wiki ids
        // pass this filter and are deduplicated by the parentWikiIds set.
        val nextAncestors = newLoadedAncestors.values.map { it.parentId }.filter {
            !loadedAncestors.containsKey(it)
        }.toSet()

        return loadAncestors(nextAncestors, loadedAncestors, parentWikiIds)

    }

    /**
     * Duplicate ids collapse in the sets. Any ParentId that is neither chapter nor wiki is
     * rejected with IllegalArgumentException.
     */
    private fun groupByType(parentIds: Set<ParentId>): Pair<MutableSet<ChapterId>, MutableSet<WikiId>> {
        val parentChapterIds = mutableSetOf<ChapterId>()
        // it is possible for some chapters to have one and the same wiki set as their parent
        val parentWikiIds = mutableSetOf<WikiId>()

        for (parent in parentIds) {
            when (parent) {
                is ChapterId -> parentChapterIds.add(parent)
                is WikiId -> parentWikiIds.add(parent)
                else -> throw IllegalArgumentException("Unsupported parent type: ${parent.type()}")
            }
        }
        return Pair(parentChapterIds, parentWikiIds)
    }

    @Transactional
    fun updateEditedStatusForAncestors(parentId: ParentId, updatedAt: Instant, updatedBy: ProfileId) {
        updateEditedStatusForAncestors(setOf(parentId), updatedAt, updatedBy)
    }

    @Transactional
    fun updateEditedStatusForAncestors(parentIds: Set<ParentId>, updatedAt: Instant, updatedBy: ProfileId) {
        // Each chain ends with the given parent itself, so the parents are stamped along with
        // everything above them.
        val ancestorIds = getAncestors(parentIds).values.flatten().map { it.id }

        val (parentChaptersIds, parentWikiIds) = groupByType(ancestorIds.toSet())
        // Only the first wiki id of the set is stamped and announced. An empty parentIds leaves
        // the set empty, and first() then throws NoSuchElementException.
        val parentWikiId = parentWikiIds.first()

        chapterRepository.setUpdatedStatus(parentChaptersIds.map { it.id }.toSet(), updatedBy.id, updatedAt)
        wikiRepository.setUpdatedStatus(parentWikiId.id, updatedBy.id, updatedAt)

        // Deferred to afterCommit so listeners are handed ids only after the stamped rows are
        // written.
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(WikiModifiedEvent(parentWikiId))
            for (chapterId in parentChaptersIds) {
                applicationEventPublisher.publishEvent(ChapterModifiedEvent(chapterId))
            }
        }
    }

    /**
     * Moves the edit time of every ancestor of [parentIds] to now. Unlike
     * updateEditedStatusForAncestors, each ancestor keeps its last modifier.
     */
    @Transactional
    fun updateEditTimes(parentIds: Set<ParentId>) {
        val ancestorIds = getAncestors(parentIds).values.flatten().map { it.id }
        val (parentChaptersIds, parentWikiIds) = groupByType(ancestorIds.toSet())
        // One timestamp is taken so every ancestor gets exactly the same edit time.
        val updatedAt = Instant.now()

        // The loaded rows are managed, so the new time is written at flush.
        chapterRepository.findByIds(parentChaptersIds.map { it.id }.toSet()).forEach { it.updatedAt = updatedAt }
        // The wiki rows are changed through the same managed-entity write as the chapters above.
        wikiRepository.findByIds(parentWikiIds.map { it.id }.toSet()).values.forEach { it.updatedAt = updatedAt }

        // Unlike updateEditedStatusForAncestors, one WikiModifiedEvent is sent for each wiki
        // involved.
        transactionUtils.afterCommit {
            for (wikiId in parentWikiIds) {
                applicationEventPublisher.publishEvent(WikiModifiedEvent(wikiId))
            }
            for (chapterId in parentChaptersIds) {
                applicationEventPublisher.publishEvent(ChapterModifiedEvent(chapterId))
            }
        }
    }

    @Transactional
    fun moveChapter(chapterId: ChapterId, toParent: ParentId?, updater: ProfileId): Boolean {
        // getReferenceById gives a lazy JPA reference; a missing row shows as
        // EntityNotFoundException when its fields are first read.
        val chapter = chapterRepository.getReferenceById(chapterId.id)
        // The old parent is captured before the fields change, because it is the old chain that
        // gets stamped below.
        val oldParentId = DbChapter.getParent(chapter)
        // Only a match on both id and type counts as the same parent; otherwise the move goes
        // ahead.
        if (toParent == null || (toParent.id == chapter.parentId && toParent.type() == chapter.parentType)) {
            // nothing to do
            return false
        }

        // checkValidMove rejects a missing target, too deep a nesting, and moving a chapter under
        // itself or its own subtree.
        checkValidMove(toParent, chapter.id?.let { ChapterId(it) } ?: throw ChapterNotFoundException(chapterId))
        val newWikiId = getAncestorWikiId(toParent)

        val savedChapters = mutableSetOf<DbChapter>()
        // if the chapter moves to another wiki, the whole chapter tree needs to be updated
        if (newWikiId.id != chapter.wikiId) {
            // in case articles are moved to a new wiki, we need to update permissions
            val descendantChapters = getDescendantChapters(WikiId(chapter.wikiId), chapterId).map {
                it.wikiId = newWikiId.id
                it
            }
            savedChapters.addAll(descendantChapters)
            // The moved chapter's own id is added so articles directly under it also switch wiki.
            val allDescendantIds = descendantChapters.map { checkNotNull(it.id) }.toSet() + chapterId.id
            articleRepository.findByParentIds(allDescendantIds).values .flatten().map {
                it.wikiId = newWikiId.id
                it
            }.also {
                if (it.isNotEmpty()) {
                    articleRepository.saveAll(it)
                    for (article in it) {
                        // Each moved article's permissions are dropped and rebuilt for the new
                        // wiki.
                        permissionService.removePermissionsForDeletedArticle(ArticleId(article.id))
                        permissionService.addPermissionItemForNewArticle(
                            ArticleId(article.id), newWikiId)
                    }
                    transactionUtils.afterCommit {
                        for (movedArticle in it) {
                            applicationEventPublisher.publishEvent(ArticleUpdatedEvent(ArticleId(movedArticle.id)))
                        }
                    }
                }
            }

            chapter.wikiId = newWikiId.id
            // Across wikis the chapter goes before every sibling; within a wiki it goes after
            // them. With siblings at 0..3 that gives -1 or 4.
            chapter.relativePosition = getPreviousPositionForParent(toParent)
        } else {
            chapter.relativePosition = getNextPositionForParent(toParent)
        }

        chapter.parentId = toParent.id
        chapter.parentType = toParent.type()
        // Added last to the insertion-ordered set, so the moved chapter is the last element saved.
        savedChapters.add(chapter)

        val updatedChapters = chapterRepository.saveAll(savedChapters)
        // Uses the timestamp of the last saved entry as the edit time and stamps only the old
        // parent's chain.
        updateEditedStatusForAncestors(
                oldParentId, checkNotNull(updatedChapters.last().updatedAt), updater)

        transactionUtils.afterCommit {
            // One event for the moved chapter and one for each descendant whose wikiId changed.
            for (savedChapter in savedChapters) {
                savedChapter.id?.let { id -> applicationEventPublisher.publishEvent(ChapterModifiedEvent(ChapterId(id))) }
            }
        }

        return true
    }

    @Transactional
    fun moveArticle(articleId: ArticleId, toParent: ParentId?, updater: ProfileId): Boolean {
        val article = articleRepository.getReferenceById(articleId.id)
        // Captured before parentId and parentType are overwritten, for the stamping below.
        val oldParentId = parentIdOf(article.parentId, article.parentType)
        if (toParent == null || (toParent.id == article.parentId && toParent.type() == article.parentType)) {
            // nothing to do
            return false
        }

        checkValidMove(toParent, articleId)
        val newWikiId = getAncestorWikiId(toParent)

        // Same placement rule as moveChapter: first under the new parent when the wiki changes,
        // last otherwise. Permissions are rebuilt only in the cross-wiki case.
        if (newWikiId.id != article.wikiId) {
            // in case articles are moved to a new wiki, we need to update permissions
            article.wikiId = newWikiId.id
            article.relativePosition = getPreviousPositionForParent(toParent)
            permissionService.removePermissionsForDeletedArticle(articleId)
            permissionService.addPermissionItemForNewArticle(articleId, newWikiId)
        } else {
            article.relativePosition = getNextPositionForParent(toParent)
        }

        article.parentId = toParent.id
        article.parentType = toParent.type()
        val updatedArticle = articleRepository.save(article)
        updateEditedStatusForAncestors(oldParentId, checkNotNull(updatedArticle.updatedAt), updater)

        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ArticleUpdatedEvent(articleId))
        }

        return true
    }

    /**
     * A chapter target is checked for existence. Only a moved chapter also gets the depth and
     * cycle checks, so articles may go under any existing chapter. A wiki target is only checked
     * for existence.
     */
    internal fun checkValidMove(toParent: ParentId, movedElement: AbstractId) {
        when (toParent) {
            is ChapterId -> {
                if (!chapterRepository.existsById(toParent.id)) {
                    throw ChapterNotFoundException(toParent)
                }
                if (movedElement.type() === IdType.WIKI_CHAPTER) {
                    val parentAncestors = getAncestors(toParent)
                    // The chain starts with the wiki, so size - 1 counts the chapters down to and
                    // including the target: [W, C1] gives 1.
                    val parentChaptersNestingDepth = parentAncestors.size - 1
                    // Counts the moved chapter plus its deepest level of child chapters. A chapter
                    // with one level of children gives 2, and under C1 that totals 3.
                    val childrenChaptersNestingDepth = getMaxChildrenChaptersNestingDepth(movedElement)

                    checkMaxNestingDepth(parentChaptersNestingDepth, childrenChaptersNestingDepth)
                    // The target's chain containing the moved chapter means a move into itself or
                    // its own subtree.
                    checkCircularAncestry(parentAncestors, movedElement)
                }
            }
            is WikiId -> {
                if (!wikiRepository.existsById(toParent.id)) {
                    throw WikiNotFoundException(toParent)
                }
            }
            else -> throw IllegalArgumentException("${toParent.type()} is not a known parent type")
        }
    }

    /**
     * Runs one query per level of child chapters. Any id that is not a ParentId yields 0.
     */
    private fun getMaxChildrenChaptersNestingDepth(childrenId: AbstractId): Int {
        var depth = 0
        if (childrenId is ParentId) {
            var nextParentIds = setOf(childrenId)
            while (nextParentIds.isNotEmpty()) {
                val childChapters = chapterRepository.findByParentIds(nextParentIds.map { it.id }.toSet())
                nextParentIds = childChapters.values.flatten().map {
                    it.id?.let { id -> ChapterId(id) } ?: throw ParentNotFoundException()
                }.toSet()
                depth++
            }
        }

        return depth
    }

    fun checkMaxNestingDepthOfNewChapter(parentId: ParentId) {
        // The new chapter counts as one level. With parent chain [W, C1, C2, C3, C4], 4 + 1 = 5 is
        // allowed under the default limit, and one level deeper throws.
        val parentChaptersNestingDepth = getAncestors(parentId).size - 1
        checkMaxNestingDepth(parentChaptersNestingDepth, 1)
    }

    private fun checkMaxNestingDepth(parentChaptersNestingDepth: Int, childrenChaptersNestingDepth: Int) {
        val totalDepth = parentChaptersNestingDepth + childrenChaptersNestingDepth
        // Strictly greater, so a total exactly equal to maxChapterDepth passes.
        if (totalDepth > maxChapterDepth) {
            throw ChapterNestingException("Maximum chapter nesting level $maxChapterDepth reached")
        }
    }

    private fun checkCircularAncestry(parentAncestors: List<Ancestor>, movedElement: AbstractId) {
        // Compares ids with ==, so this relies on equals of the id types.
        val hasCircularAncestry = parentAncestors.any { ancestor -> ancestor.id == movedElement }
        if (hasCircularAncestry) {
            throw CircularyAncestryException()
        }
    }

    @Transactional
    fun getNextPositionForParent(parentId: ParentId): Int {
        // Chapters and articles share one position sequence under a parent; null positions are
        // ignored. An empty parent gives max(-1, -1) + 1 = 0.
        val chapterPositionMax = (chapterRepository.findAllByParentIds(setOf(parentId.id)).values.flatten()
            .mapNotNull { chapter: DbChapter ->
                chapter.relativePosition
            }.maxOrNull() ?: -1)
        val articlePositionMax = (articleRepository.findAllByParentIds(setOf(parentId.id)).values.flatten()
            .mapNotNull { it.relativePosition }.maxOrNull()
                ?: -1)
        return max(chapterPositionMax, articlePositionMax) + 1
    }

    @Transactional
    fun getPreviousPositionForParent(parentId: ParentId): Int {
        // Mirrors the method above: siblings at 2 and 5 give 1, and an empty parent gives min(0,
        // 0) - 1 = -1.
        val chapterPositionMin = (chapterRepository.findAllByParentIds(setOf(parentId.id)).values.flatten()
            .mapNotNull { chapter: DbChapter ->
                chapter.relativePosition
            }.minOrNull() ?: 0)
        val articlePositionMin = (articleRepository.findAllByParentIds(setOf(parentId.id)).values.flatten()
            .mapNotNull { it.relativePosition }.minOrNull()
                ?: 0)
        return Math.min(chapterPositionMin, articlePositionMin) - 1
    }

    private fun getDescendantChapters(wikiId: WikiId, parentId: ParentId): Set<DbChapter> {
        // Loads every non-deleted chapter of the wiki once and walks the levels in memory, with no
        // query per level.
        val allChapters = chapterRepository.findAllByWikiIdAndDeletionIdIsNull(wikiId.id)

        val descendantChapters = mutableSetOf<DbChapter>()

        var nextParentIds = setOf(parentId.id)
        while (nextParentIds.isNotEmpty()) {
            // Matches on the raw parentId alone, and the starting chapter itself is never part of
            // the result.
            val childChapters = allChapters.filter { it.parentId in nextParentIds }
            descendantChapters.addAll(childChapters)
            nextParentIds = childChapters.mapNotNull { it.id }.toSet()
        }

        return descendantChapters
    }
}
