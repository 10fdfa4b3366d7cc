/*
 * Builds and rewrites the table of contents of a wiki, a tree of chapters and articles hung below
 * wiki or chapter parents. On the read side, readChildrenOfParent collects every chapter below a
 * parent breadth-first with its nesting level, then loads the articles under those chapters and
 * the parent with their latest versions, and getSortedTOCElements translates the result. The list
 * is then ordered depth-first by relative position. On the write side, update merges the caller's
 * items with every stored entity, rejects trees deeper than the allowed chapter depth, renumbers
 * siblings, writes only changed rows and stamps modified dates on moved items and their ancestors.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.application.model.ArchivedStatus
import de.braretix.wikiservice.application.model.ChapterContentDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.exceptions.ArticleVersionNotFoundException
import de.braretix.wikiservice.business.model.TableOfContentsArticle
import de.braretix.wikiservice.business.model.TableOfContentsArticle.Companion.toTableOfContentsArticle
import de.braretix.wikiservice.business.model.TableOfContentsChapter
import de.braretix.wikiservice.business.model.TableOfContentsChapter.Companion.toTableOfContentsChapter
import de.braretix.wikiservice.business.model.TableOfContentsElement
import de.braretix.wikiservice.business.model.UpdateTableOfContentsElement
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.ArticleRepository
import de.braretix.wikiservice.persistence.ArticleVersionRepository
import de.braretix.wikiservice.persistence.ChapterRepository
import de.braretix.wikiservice.persistence.model.Chapter
import de.braretix.wikiservice.persistence.model.DbArticle
import de.braretix.wikiservice.persistence.model.DbArticle.Companion.toArticle
import de.braretix.wikiservice.persistence.model.DbChapter.Companion.toChapter
import de.braretix.wikiservice.translation.TranslationService
import de.braretix.wikiservice.util.parentIdOf

import java.time.Instant
import java.util.UUID

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class TableOfContentsService @Autowired constructor(
    private val articleRepository: ArticleRepository,
    private val articleVersionRepository: ArticleVersionRepository,
    private val chapterRepository: ChapterRepository,
    private val ancestorService: AncestorService,
    private val translationService: TranslationService,

    @Value("\${service.maxChapterNestingDepth:5}") private val maxChapterDepth: Int,
) {

    /**
     * Returns the whole subtree, archived or not (readChildrenOfParent's default), together with
     * the configured maximum nesting depth.
     */
    fun read(parentId: ParentId): ChapterContentDto {
        val wikiId = ancestorService.getAncestorWikiId(parentId)
        return ChapterContentDto(
            wikiId,
            parentId,
            maxChapterDepth,
            readChildrenOfParent(wikiId, parentId),
        )
    }

    /**
     * The elements below [parentId] in table-of-contents order (see sortTableOfContentsElementList),
     * translated into [language] when one is given.
     */
    fun getSortedTOCElements(
        parentId: ParentId,
        wikiId: WikiId,
        language: String?,
        authContext: AuthContext,
        archivedStatus: ArchivedStatus = ArchivedStatus.UNARCHIVED,
    ): List<TableOfContentsElement> =
        translationService.translate(readChildrenOfParent(wikiId, parentId, archivedStatus), language, authContext.tenantId)

    private fun readChildrenOfParent(
        wikiId: WikiId,
        parentId: ParentId,
        archivedStatus: ArchivedStatus = ArchivedStatus.BOTH,
    ): List<TableOfContentsElement> {
        // Chapters come first because their ids and levels are the parents under which articles
        // are looked up.
        val chapters = getChaptersForParentId(wikiId, parentId)

        // The start parent is given level -1 so articles directly below it get level 0, like
        // top-level chapters; an article in a level-1 chapter gets level 2.
        val articles = getArticlesForParentIds(
            chapters.associate { Pair(it.id, it.level) } + mapOf(parentId to -1),
            archivedStatus,
        )
        // Ordering needs only parentId and relativePosition, so chapters and articles are merged
        // into one list.
        return sortTableOfContentsElementList((chapters + articles).toMutableList(), parentId)
    }

    private fun getChaptersForParentId(
        wikiId: WikiId,
        parentId: ParentId,
    ): Set<TableOfContentsChapter> {
        // Loads every non-deleted chapter of the wiki once; the tree walk below then filters in
        // memory.
        val allChapters = chapterRepository.findAllByWikiIdAndDeletionIdIsNull(wikiId.id)

        var level = 0
        var nextParentIds = setOf(parentId.id)
        val result = mutableSetOf<TableOfContentsChapter>()
        // Breadth-first walk, one pass per nesting level: with chapters A under the parent and B
        // under A, A gets level 0 and B level 1. The loop ends when a pass finds no children.
        while (nextParentIds.isNotEmpty()) {
            val children = allChapters.filter { nextParentIds.contains(it.parentId) }
            result.addAll(children.map {
                it.toChapter().toTableOfContentsChapter(level)
            })
            nextParentIds = children.mapNotNull { it.id }.toSet()
            level++
        }

        return result
    }

    private fun getArticlesForParentIds(
        parentIdsAndLevel: Map<ParentId, Int>,
        archivedStatus: ArchivedStatus,
    ): Set<TableOfContentsArticle> {
        // One query fetches the articles below all given parents; the map's values are flattened,
        // so its grouping is not used.
        val articles = articleRepository.findByParentIds(parentIdsAndLevel.keys.map { it.id }.toSet(), archivedStatus)

        // Latest versions are fetched in one batch keyed by article id, to supply the title, draft
        // flag and version id.
        val articleVersions = articleVersionRepository.findLatestArticleVersionsByArticleIds(
            articles.values.flatten().map { it.id }.toSet()
        )

        return articles.values.flatten()
            .map {
                // An article without any version aborts the whole read.
                val articleVersion = articleVersions[it.id] ?: throw ArticleVersionNotFoundException()
                // The level is the parent's level from the map plus one, so the article's computed
                // parent id must match one of the queried keys.
                it.toArticle().toTableOfContentsArticle(
                    ArticleVersionId(checkNotNull(articleVersion.id)),
                    articleVersion.title,
                    articleVersion.draft,
                    checkNotNull(parentIdsAndLevel[parentIdOf(it.parentId, it.parentType)]) + 1
                )
            }.toSet()
    }

    /**
     * Pre-order traversal: each child of parentId is taken in ascending relativePosition and a
     * chapter is followed at once by its own sorted subtree. For children X (article, 0) and A
     * (chapter, 1), with Y (0) inside A, the result is X, A, Y. Because unsortedList is shared
     * across recursion and popped from, each element appears at most once, and elements whose
     * parent is never reached are left out.
     */
    private fun sortTableOfContentsElementList(
        unsortedList: MutableList<TableOfContentsElement>,
        parentId: ParentId,
    ): List<TableOfContentsElement> {
        val result = mutableListOf<TableOfContentsElement>()
        var next = popNextNodeOrNull(unsortedList, parentId)

        while (next != null) {
            result.add(next)

            if (next is TableOfContentsChapter) {
                result.addAll(sortTableOfContentsElementList(unsortedList, (next.id)))
            }

            next = popNextNodeOrNull(unsortedList, parentId)
        }

        return result
    }

    private fun popNextNodeOrNull(
        list: MutableList<TableOfContentsElement>,
        parentId: ParentId,
    ): TableOfContentsElement? {
        // On equal relativePosition, minByOrNull keeps the first such element in the list.
        val element = list
            .filter { it.parentId == parentId }
            .minByOrNull { it.relativePosition }
        return element?.let {
            list.remove(it)
            it
        }
    }

    /**
     * Updates parent and position of the table of contents elements of a wiki.
     * @param wikiId wiki identifier
     * @param items List of articles and chapters that may have been added or updated
     * @param maxDepth the deepest chapter nesting allowed
     * @return always true
     */
    @Transactional
    fun update(
        wikiId: WikiId,
        items: List<UpdateTableOfContentsElement>,
        updater: ProfileId,
        maxDepth: Int,
    ): Boolean {
        // Caller-supplied items go first so that, when siblings are numbered later, they come
        // before entities the caller did not send.
        val allSitemapItems = items.map { UpdateItem(it.id, it.parentId) }.toMutableList()
        // Loads all articles and chapters of the wiki, deleted ones included, both for filling in
        // missing items and for comparing against stored parent and position.
        val allArticles = articleRepository.findAllByWikiId(wikiId.id).associateBy { checkNotNull(it.id) }
        val allChapters = chapterRepository.findAllByWikiId(wikiId.id).associateBy { checkNotNull(it.id) }

        // add articles and chapters that are not part of the given items
        (allArticles.values + allChapters.values)
            .sortedWith(RelativePositionComparator())
            .forEach {
                // Stored entities missing from items keep their current parent and are appended in
                // RelativePositionComparator order; their deletion state is carried so the depth
                // check can skip them.
                when (it) {
                    is DbArticle -> {
                        val id = ArticleId(it.id)
                        if (items.none { i -> i.id == id }) {
                            allSitemapItems.add(
                                UpdateItem(
                                    id,
                                    parentIdOf(it.parentId, it.parentType),
                                    isDeleted = it.deletionId != null,
                                )
                            )
                        }
                    }
                    is Chapter -> {
                        val id = ChapterId(checkNotNull(it.id))
                        if (items.none { i -> i.id == id }) {
                            allSitemapItems.add(
                                UpdateItem(
                                    id,
                                    parentIdOf(it.parentId, it.parentType),
                                    isDeleted = it.deletionId != null,
                                )
                            )
                        }
                    }
                }
            }

        // The depth check runs before any write, so an over-deep tree fails with
        // IllegalStateException and nothing is persisted.
        val newMaxChapterDepth = getMaxChapterDepth(wikiId, allSitemapItems)
        check(newMaxChapterDepth <= maxDepth) {
            "Maximum chapter depth exceeded ($newMaxChapterDepth > $maxDepth)."
        }

        updatePositionAndPersist(
            allSitemapItems,
            allArticles.values.toSet(),
            allChapters.values.toSet(),
            updater
        )

        return true
    }

    private fun updatePositionAndPersist(
        allSitemapItems: List<UpdateItem>,
        allArticles: Set<DbArticle>,
        allChapters: Set<Chapter>,
        updater: ProfileId,
    ) {
        val modifiedChapters = mutableSetOf<UpdateItem>()
        val modifiedArticles = mutableSetOf<UpdateItem>()

        // Siblings are numbered 0..n-1 in list order per parent, deleted items included. With
        // caller item A and untouched B (stored position 0) under P, A becomes 0 and B 1.
        val itemsToUpdate = allSitemapItems
            .groupBy { it.parentId }
            .values
            .map { list -> list.mapIndexed { index, item -> item.copy(relativePosition = index) } }
            .flatten()
            .filter { item ->
                when (item.id) {
                    is ArticleId -> {
                        // Ids with no loaded entity are dropped from the update.
                        val article = allArticles.firstOrNull { it.id == item.id.id } ?: return@filter false
                        // Same parent: the row is written only when its position changed, and no
                        // modified date is set for a pure reorder.
                        if (item.parentId.id == article.parentId) {
                            item.relativePosition != article.relativePosition
                        } else {
                            // A move marks the article itself and, if the old parent was a
                            // chapter, that chapter as modified.
                            modifiedArticles.add(item)
                            getParentChapterIfPresent(allChapters, article.parentId)?.let { modifiedChapters.add(it) }
                            true
                        }
                    }
                    is ChapterId -> {
                        val chapter = allChapters.firstOrNull { it.id == item.id.id } ?: return@filter false
                        if (item.parentId.id == chapter.parentId) {
                            item.relativePosition != chapter.relativePosition
                        } else {
                            modifiedChapters.add(item)
                            getParentChapterIfPresent(allChapters, chapter.parentId)?.let { modifiedChapters.add(it) }
                            true
                        }
                    }
                    else -> false
                }
            }

        // List.filter is eager, so both modified sets are complete before they are used here.
        persistUpdates(itemsToUpdate)
        updateModifiedDate(modifiedChapters, modifiedArticles, updater)
    }

    /**
     * Every relativePosition was set by the renumbering above, so the checks only guard that
     * invariant.
     */
    private fun persistUpdates(itemsToUpdate: List<UpdateItem>) = itemsToUpdate.forEach { item ->
        when (item.id) {
            is ArticleId -> articleRepository.updateParentIdAndPosition(
                item.parentId.id, item.parentId.type(),
                checkNotNull(item.relativePosition) { "relativePosition must not be null" },
                item.id.id,
            )
            is ChapterId -> chapterRepository.updateParentIdAndPosition(
                item.parentId.id, item.parentId.type(),
                checkNotNull(item.relativePosition) { "relativePosition must not be null" },
                item.id.id,
            )
            else -> {}
        }
    }

    /** Sets updated date for [chaptersToUpdate], the latest versions of [articlesToUpdate] and their ancestors. */
    private fun updateModifiedDate(
        chaptersToUpdate: Set<UpdateItem>,
        articlesToUpdate: Set<UpdateItem>,
        updater: ProfileId,
    ) {
        // One timestamp is shared by chapters, article versions and ancestors of this update.
        val updatedAt = Instant.now()

        val modifiedChapters = chaptersToUpdate.mapNotNull { (it.id as? ChapterId)?.id }.toSet()
        if (modifiedChapters.isNotEmpty()) {
            chapterRepository.setUpdatedStatus(
                modifiedChapters,
                updater.id,
                updatedAt
            )
        }

        val modifiedArticles = articlesToUpdate.mapNotNull { (it.id as? ArticleId)?.id }.toSet()
        if (modifiedArticles.isNotEmpty()) {
            // Articles are stamped through their latest version rather than the article row.
            val articleVersions = articleVersionRepository.findLatestArticleVersionsByArticleIds(
                modifiedArticles
            ).values.map {
                checkNotNull(it.id)
            }.toSet()
            articleVersionRepository.setModifiedStatus(
                articleVersions,
                updater.id,
                updatedAt
            )
        }

        // For moved items this is the new parent; for an old parent chapter it is that chapter's
        // own parent.
        val parentIdsToUpdate = (chaptersToUpdate + articlesToUpdate).map { it.parentId }.toSet()
        if (parentIdsToUpdate.isNotEmpty()) {
            ancestorService.updateEditedStatusForAncestors(
                parentIdsToUpdate,
                updatedAt,
                updater,
            )
        }
    }

    /** Returns the maximum depth of non-deleted chapters in [items] below [wikiId]. */
    private fun getMaxChapterDepth(wikiId: WikiId, items: List<UpdateItem>): Int {
        // Walks non-deleted chapters down from the wiki; chapters under a deleted chapter are not
        // reached. The loop does one more pass than there are levels, hence level - 1: with no
        // chapters it returns 0, and with one top-level chapter the passes find [C] then nothing,
        // giving 1.
        var level = 0
        var nextParentIds = setOf(wikiId.id)
        val result = mutableSetOf<UpdateItem>()
        while (nextParentIds.isNotEmpty()) {
            val children = items.filter {
                nextParentIds.contains(it.parentId.id)
                        && it.id is ChapterId
                        && !it.isDeleted
            }
            result.addAll(children)
            nextParentIds = children.map { it.id.id }.toSet()
            level++
        }
        return level - 1
    }

    private fun getParentChapterIfPresent(
        allChapters: Set<Chapter>,
        parentId: UUID
    ): UpdateItem? = allChapters.firstOrNull { parentId == it.id }
        ?.let {
            // The parent chapter's own parent is kept so its ancestors are stamped too; returns
            // null when the parent is not a chapter.
            UpdateItem(ChapterId(checkNotNull(it.id)), parentIdOf(it.parentId, it.parentType))
        }

}
