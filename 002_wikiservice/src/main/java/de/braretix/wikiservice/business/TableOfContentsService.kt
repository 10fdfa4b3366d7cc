package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.exceptions.ArticleNotFoundException
import de.braretix.wikiservice.business.exceptions.ArticleVersionNotFoundException
import de.braretix.wikiservice.business.model.TableOfContentsArticleDto
import de.braretix.wikiservice.business.model.TableOfContentsChapterDto
import de.braretix.wikiservice.business.model.TableOfContentsDto
import de.braretix.wikiservice.graphql.generated.UpdateTableOfContentsElementInput
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TableOfContentsElement
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.ArticleRepository
import de.braretix.wikiservice.persistence.ArticleVersionRepository
import de.braretix.wikiservice.persistence.ChapterRepository
import de.braretix.wikiservice.persistence.model.Article
import de.braretix.wikiservice.persistence.model.Chapter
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

    @Value("\${service.maxChapterNestingDepth:5}") private val maxChapterDepth: Int,
) {

    fun read(parentId: ParentId): TableOfContentsDto {
        val wikiId = ancestorService.getAncestorWikiId(parentId)
        return TableOfContentsDto(
            wikiId,
            parentId,
            maxChapterDepth,
            readChildrenOfParent(wikiId, parentId),
        )
    }

    private fun readChildrenOfParent(
        wikiId: WikiId,
        parentId: ParentId,
    ): List<TableOfContentsElement> {
        val chapters = getChaptersForParentId(wikiId, parentId)

        val articles = getArticlesForParentIds(
            chapters.associate { Pair(it.id, it.level) } + mapOf(parentId to -1)
        )
        return sortTableOfContentsElementList((chapters + articles).toMutableList(), parentId)
    }

    private fun getChaptersForParentId(
        wikiId: WikiId,
        parentId: ParentId,
    ): Set<TableOfContentsChapterDto> {
        val allChapters = chapterRepository.findAllByWikiIdAndDeletionIdIsNull(wikiId)

        var level = 0
        var nextParentIds = setOf(parentId.id)
        val result = mutableSetOf<TableOfContentsChapterDto>()
        // This is a breadth-first walk: level 0 is the direct children of the parent. Chapters
        // below a deleted chapter are never reached.
        while (nextParentIds.isNotEmpty()) {
            val children = allChapters.filter { nextParentIds.contains(it.parentId) }
            result.addAll(children.map {
                TableOfContentsChapterDto.toTableOfContentsChapterDto(it, level)
            })
            nextParentIds = children.mapNotNull { it.id?.id }.toSet()
            level++
        }

        return result
    }

    private fun getArticlesForParentIds(
        parentIdsAndLevel: Map<ParentId, Int>,
    ): Set<TableOfContentsArticleDto> {
        val articles = articleRepository.findByParentIds(parentIdsAndLevel.keys)

        val articleVersions = articleVersionRepository.findLatestArticleVersionsByArticleIds(
            articles.values.flatten().mapNotNull { it.id }.toSet()
        )

        return articles.values.flatten()
            .map {
                TableOfContentsArticleDto.toTableOfContentsArticleDto(
                    it,
                    articleVersions[it.id ?: throw ArticleNotFoundException()]
                        ?: throw ArticleVersionNotFoundException(),
                    checkNotNull(parentIdsAndLevel[parentIdOf(it.parentId, it.parentType)]) + 1
                )
            }.toSet()
    }

    private fun sortTableOfContentsElementList(
        unsortedList: MutableList<TableOfContentsElement>,
        parentId: ParentId,
    ): List<TableOfContentsElement> {
        // The result is a depth-first pre-order walk. Each chapter is followed directly by its own
        // subtree, and siblings are ordered by ascending relativePosition. Elements whose parent
        // is never reached are left out.
        val result = mutableListOf<TableOfContentsElement>()
        var next = popNextNodeOrNull(unsortedList, parentId)

        while (next != null) {
            result.add(next)

            if (next is TableOfContentsChapterDto) {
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
        // If positions tie, minByOrNull takes the first one in list order. Removing the element
        // shrinks the shared list, so each element is emitted at most once.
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
     * @return always true
     */
    @Transactional
    fun update(
        wikiId: WikiId,
        items: List<UpdateTableOfContentsElementInput>,
        updater: ProfileId,
    ): Boolean {
        // The caller's items go first so they win the positions within their parent. Every other
        // article and chapter of the wiki is appended after them so that whole sibling lists can
        // be renumbered.
        val allSitemapItems = items.map { UpdateItem(it.id, it.parentId) }.toMutableList()
        val allArticles = articleRepository.findAllByWikiId(wikiId).associateBy { checkNotNull(it.id) }
        val allChapters = chapterRepository.findAllByWikiId(wikiId).associateBy { checkNotNull(it.id) }

        // add articles and chapters that are not part of the given items
        (allArticles.values + allChapters.values)
            .sortedBy { it.relativePosition }
            .forEach {
                when (it) {
                    is Article -> {
                        val id = checkNotNull(it.id)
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
                        val id = checkNotNull(it.id)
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

        val newMaxChapterDepth = getMaxChapterDepth(wikiId, allSitemapItems)
        // The depth is validated before anything is written, so a rejected layout leaves every
        // position and parent as it was.
        check(newMaxChapterDepth <= maxChapterDepth) {
            "Maximum chapter depth exceeded ($newMaxChapterDepth > $maxChapterDepth)."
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
        allArticles: Set<Article>,
        allChapters: Set<Chapter>,
        updater: ProfileId,
    ) {
        val modifiedChapters = mutableSetOf<UpdateItem>()
        val modifiedArticles = mutableSetOf<UpdateItem>()

        // groupBy keeps encounter order, so within each parent the caller's items come first and
        // untouched ones follow in their old order. Each group is renumbered 0, 1, 2…, and deleted
        // items take up indices too.
        val itemsToUpdate = allSitemapItems
            .groupBy { it.parentId }
            .values
            .map { list -> list.mapIndexed { index, item -> item.copy(relativePosition = index) } }
            .flatten()
            .filter { item ->
                when (item.id) {
                    is ArticleId -> {
                        val article = allArticles.firstOrNull { it.id == item.id } ?: return@filter false
                        if (item.parentId.id == article.parentId) {
                            item.relativePosition != article.relativePosition
                        } else {
                            // Only a move to a different parent marks an item and its former
                            // parent chapter as modified. A pure reorder is persisted but gets no
                            // updated date.
                            modifiedArticles.add(item)
                            getParentChapterIfPresent(allChapters, article.parentId)?.let { modifiedChapters.add(it) }
                            true
                        }
                    }
                    is ChapterId -> {
                        val chapter = allChapters.firstOrNull { it.id == item.id } ?: return@filter false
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

        persistUpdates(itemsToUpdate)
        updateModifiedDate(modifiedChapters, modifiedArticles, updater)
    }

    private fun persistUpdates(itemsToUpdate: List<UpdateItem>) = itemsToUpdate.forEach { item ->
        when (item.id) {
            is ArticleId -> articleRepository.updateParentIdAndPosition(
                item.parentId.id, item.parentId.type(),
                checkNotNull(item.relativePosition) { "relativePosition must not be null" },
                item.id,
            )
            is ChapterId -> chapterRepository.updateParentIdAndPosition(
                item.parentId.id, item.parentId.type(),
                checkNotNull(item.relativePosition) { "relativePosition must not be null" },
                item.id,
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
        val updatedAt = Instant.now()

        val modifiedChapters = chaptersToUpdate.mapNotNull { it.id as? ChapterId }.toSet()
        if (modifiedChapters.isNotEmpty()) {
            chapterRepository.setUpdatedStatus(
                modifiedChapters,
                updater,
                updatedAt
            )
        }

        val modifiedArticles = articlesToUpdate.mapNotNull { it.id as? ArticleId }.toSet()
        if (modifiedArticles.isNotEmpty()) {
            // The modified status is set on the latest versions of the moved articles, not on the
            // article rows.
            val articleVersions = articleVersionRepository.findLatestArticleVersionsByArticleIds(
                modifiedArticles
            ).values.map {
                checkNotNull(it.id)
            }.toSet()
            articleVersionRepository.setModifiedStatus(
                articleVersions,
                updater,
                updatedAt
            )
        }

        // These are the new parents of moved items plus the parents of the former parent chapters.
        // All of them share one timestamp.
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
        var level = 0
        var nextParentIds = setOf(wikiId.id)
        val result = mutableSetOf<UpdateItem>()
        while (nextParentIds.isNotEmpty()) {
            // Only non-deleted chapters reachable from the wiki count. A deleted chapter stops the
            // descent, so its subchapters never add depth.
            val children = items.filter {
                nextParentIds.contains(it.parentId.id)
                        && it.id is ChapterId
                        && !it.isDeleted
            }
            result.addAll(children)
            nextParentIds = children.map { it.id.id }.toSet()
            level++
        }
        // The loop counts one pass more than there are chapter levels. With no chapters it returns
        // 0; a single chapter directly under the wiki gives 1.
        return level - 1
    }

    private fun getParentChapterIfPresent(
        allChapters: Set<Chapter>,
        parentId: UUID
    ): UpdateItem? = allChapters.firstOrNull { parentId == it.id?.id }
        ?.let {
            UpdateItem(checkNotNull(it.id), parentIdOf(it.parentId, it.parentType))
        }

}
