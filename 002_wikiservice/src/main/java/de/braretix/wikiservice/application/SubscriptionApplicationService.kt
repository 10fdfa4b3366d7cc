/*
 * Reads and sets a user's subscriptions to wikis, chapters and articles, and lists the user's
 * subscribed items as a page of previews. Read access is checked on the owning wiki before a
 * single subscription is read or changed. For the listing, subscribed ids are split by type,
 * loaded, filtered by wiki read permission, and translated together with their ancestor chains.
 * Previews are then built and put back in page order, with translation metadata added when a
 * language is requested. The service holds no state beyond its injected services.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.AncestorDto.Companion.toDto
import de.braretix.wikiservice.application.model.ArticlePreviewDto
import de.braretix.wikiservice.application.model.ArticlePreviewDto.Companion.toPreviewDto
import de.braretix.wikiservice.application.model.ChapterPreviewDto
import de.braretix.wikiservice.application.model.ChapterPreviewDto.Companion.toPreviewDto
import de.braretix.wikiservice.application.model.PreviewDto
import de.braretix.wikiservice.application.model.SubscriptionDto
import de.braretix.wikiservice.application.model.SubscriptionDto.Companion.toDto
import de.braretix.wikiservice.application.model.TranslatablePageDto
import de.braretix.wikiservice.application.model.TranslatablePageDto.Companion.toTranslatablePageDto
import de.braretix.wikiservice.application.model.WikiPreviewDto
import de.braretix.wikiservice.application.model.WikiPreviewDto.Companion.toPreviewDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.AncestorService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.ChapterService
import de.braretix.wikiservice.business.SubscriptionService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.model.Ancestor
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.Translatable
import de.braretix.wikiservice.translation.TranslationService
import de.braretix.wikiservice.translation.model.TranslationMetaData

import org.slf4j.LoggerFactory
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Service

@Service
class SubscriptionApplicationService(
    private val subscriptionService: SubscriptionService,
    private val wikiService: WikiService,
    private val chapterService: ChapterService,
    private val articleService: ArticleService,
    private val ancestorService: AncestorService,
    private val translationService: TranslationService,
    private val authorizationService: AuthorizationService,
) {

    /**
     * The user's roles are fetched once and passed with the whole id set, and toSet drops
     * duplicate ids. The result maps each wiki id that the subscription service returns to its
     * DTO.
     */
    fun read(wikiIds: List<WikiId>, authContext: AuthContext): Map<WikiId, SubscriptionDto> {
        val userRoles = authorizationService.getUserRoles(authContext.user)
        return subscriptionService.readWikis(wikiIds.toSet(), authContext.user, userRoles)
            .mapValues { (_, v) -> v.toDto() }
    }

    /**
     * The chapter is loaded only to find its wiki, so that read access on that wiki is checked
     * before the subscription is read.
     */
    fun read(chapterId: ChapterId, authContext: AuthContext): SubscriptionDto {
        val chapter = chapterService.read(chapterId)
        authContext.checkReadWiki(chapter.wikiId)
        return subscriptionService.readChapter(chapterId, authContext.user).toDto()
    }

    /**
     * Works like the chapter variant: the article's wiki decides whether the caller may see the
     * subscription.
     */
    fun read(articleId: ArticleId, authContext: AuthContext): SubscriptionDto {
        val article = articleService.read(articleId)
        authContext.checkReadWiki(article.wikiId)
        return subscriptionService.readArticle(articleId, authContext.user).toDto()
    }

    /**
     * Read access on the relevant wiki is checked before the state is written. Each cast relies on
     * type() matching the concrete id class.
     */
    fun setSubscription(itemId: ItemId, subscriptionState: SubscriptionState, authContext: AuthContext): SubscriptionDto {
        when (itemId.type()) {
            IdType.WIKI_WIKI -> {
                authContext.checkReadWiki(itemId as WikiId)
            }

            IdType.WIKI_CHAPTER -> {
                val chapter = chapterService.read(itemId as ChapterId)
                authContext.checkReadWiki(chapter.wikiId)
            }

            IdType.WIKI_ARTICLE -> {
                val article = articleService.read(itemId as ArticleId)
                authContext.checkReadWiki(article.wikiId)
            }

            else -> {
                // Only wiki, chapter and article ids can be subscribed to, so any other id type is
                // rejected here before anything is written.
                throw RuntimeException("Cannot subscribe to $itemId")
            }
        }

        return subscriptionService.setSubscription(itemId, authContext.user, subscriptionState).toDto()
    }

    fun getSubscribedItems(
        page: Int,
        pageSize: Int,
        translationLanguage: String?,
        authContext: AuthContext,
    ): TranslatablePageDto<out PreviewDto<*>> {
        // For example, page 0 with pageSize 10 gives at most ten subscribed items, in the order
        // the subscription service returns them.
        val subscribedItems = subscriptionService.getSubscribedItems(page, pageSize, authContext.user)
        val subscribedItemIds = subscribedItems.map { it.itemId }
        val previews = findPreviewByItemsIds(
            subscribedItems.associate { it.itemId to it.subscriptionState },
            translationLanguage,
            authContext
        )
        // Walking the ids keeps the page order. Ids that have no preview, because they are
        // unreadable or have no preview DTO, are dropped, so the content can be shorter than
        // pageSize.
        val pagePreviews = subscribedItemIds.mapNotNull { previews[it] }
        // The total comes from the subscription page, not from the filtered list, so paging still
        // counts items that were dropped.
        val subscribedPreviews = PageImpl(
            pagePreviews,
            PageRequest.of(page, pageSize),
            subscribedItemIds.totalElements
        )
        // Metadata exists only when a language was requested. It carries the untranslated page and
        // the first non-null error code found across the items and their ancestors.
        val translationStatus = if (translationLanguage != null) {
            TranslationMetaData(translationLanguage,
                null,
                subscribedPreviews.toTranslatablePageDto(null) {
                    // An item without source data stands for itself in the untranslated page.
                    it.translationMetaData?.sourceData ?: it
                },
                subscribedPreviews.content
                    .flatMap { listOf(it.translationMetaData) + it.ancestors.map { it.translationMetaData } }
                    .firstNotNullOfOrNull { it?.errorCode })
        } else null
        return subscribedPreviews.toTranslatablePageDto(translationStatus)
    }

    private fun findPreviewByItemsIds(
        subscriptionStates: Map<ItemId, SubscriptionState>,
        translationLanguage: String?,
        authContext: AuthContext,
    ): Map<ItemId, PreviewDto<*>?> {
        // Everything below works only on items that passed the read check.
        val readableItems = getReadableItems(subscriptionStates.keys, authContext)

        // TRANSLATION
        val readableWikis = translate(
            readableItems.wikis,
            translationLanguage,
            authContext.tenantId
        ) { it.id }
        val readableChapters = translate(
            readableItems.chapters,
            translationLanguage,
            authContext.tenantId
        ) { it.id }
        // Articles themselves are not translated: their published versions are. The Article
        // objects are kept for parentId and archiveId.
        val readableArticles = readableItems.articles
        val readableArticleVersions = translate(
            readableItems.articleVersions,
            translationLanguage,
            authContext.tenantId
        ) { it.articleId }

        // ANCESTORS
        val allParentIds =
            readableArticles.values.map { it.parentId }.toSet() + readableChapters.values.map { it.parentId }
        // Ancestors are fetched once for all parent ids of chapters and articles together.
        val allAncestors = ancestorService.getAncestors(allParentIds)
        val allTranslatedAncestors = translateAncestors(allAncestors, translationLanguage, authContext.tenantId)

        // PREVIEWS
        fun wikiPreviews(wikis: Map<WikiId, Wiki>): Map<WikiId, WikiPreviewDto?> =
            wikis.mapNotNull { (wikiId, wiki) ->
                wiki.toPreviewDto(subscriptionStates.getValue(wikiId))?.let {
                    wikiId to it
                }
            }.toMap()

        fun chapterPreviews(chapters: Map<ChapterId, Chapter>): Map<ChapterId, ChapterPreviewDto?> =
            chapters.mapNotNull { (chapterId, chapter) ->
                val ancestors = allTranslatedAncestors[chapter.parentId]?.map { it.toDto() }
                // A missing ancestor chain is logged and replaced by an empty list, so the chapter
                // still gets a preview.
                val defensiveAncestors = if (ancestors == null) {
                    LOG.error("No ancestor found for Chapter ${chapter.id}. Return empty ancestor list as fallback.")
                    emptyList()
                } else ancestors
                // A null preview DTO removes this chapter from the result.
                chapter.toPreviewDto(subscriptionStates.getValue(chapterId), defensiveAncestors)?.let { chapterId to it }
            }.toMap()

        // The ancestors and the archive flag come from the Article, which is looked up by the
        // version's articleId.
        fun articlePreviews(versions: Map<ArticleId, ArticleVersion>): Map<ArticleId, ArticlePreviewDto?> =
            versions.mapNotNull { (articleId, version) ->
                val ancestors = readableArticles[version.articleId]
                    ?.let { allTranslatedAncestors[it.parentId]?.map { it.toDto() } }
                val defensiveAncestors = if (ancestors == null) {
                    LOG.error("No ancestor found for Article ${version.articleId}. Return empty ancestor list as fallback.")
                    emptyList()
                } else ancestors

                version.toPreviewDto(
                    subscriptionStates.getValue(articleId),
                    defensiveAncestors,
                    readableArticles[version.articleId]?.archiveId != null
                )?.let { articleId to it }
            }.toMap()

        val wikiPreviews = wikiPreviews(readableWikis)
        val chapterPreviews = chapterPreviews(readableChapters)
        val articlePreviews = articlePreviews(readableArticleVersions)

        // Later maps win if keys compare equal. The maps are keyed by different id types.
        return wikiPreviews + chapterPreviews + articlePreviews
    }

    private fun getReadableItems(
        itemIds: Collection<ItemId>,
        authContext: AuthContext,
    ): ReadableItems {
        // The ids are split by concrete id type, so each service receives only its own kind of id.
        val wikiIds = itemIds.filterIsInstance<WikiId>().toSet()
        val chapterIds = itemIds.filterIsInstance<ChapterId>().toSet()
        val articleIds = itemIds.filterIsInstance<ArticleId>().toSet()

        // READ
        val wikis = wikiService.getWikisByIds(wikiIds)
        val chapters = chapterService.readByIds(chapterIds)
        val articles = articleService.readByIds(articleIds)

        // CHECK READ
        val wikiIdsToCheck = wikiIds + chapters.values.map { it.wikiId } + articles.values.map { it.wikiId }
        val readableWikiIds = authorizationService.mayReadWikis(wikiIdsToCheck, authContext.user)

        // A wiki that is missing from the authorization result counts as unreadable, through the
        // false default.
        val readableWikis = wikis.filterKeys { readableWikiIds.getOrDefault(it, false) }
        val readableChapters = chapters.filterValues { readableWikiIds.getOrDefault(it.wikiId, false) }
        val readableArticles = articles.filterValues { readableWikiIds.getOrDefault(it.wikiId, false) }
        // Published versions are looked up only for articles that passed the check.
        val readableArticleVersions = articleService.findLatestPublishedArticleVersions(readableArticles.keys)

        return ReadableItems(
            readableWikis,
            readableChapters,
            readableArticles,
            readableArticleVersions
        )
    }

    /**
     * The values are translated in one batch and keyed again by keyMapper. If two results share a
     * key, associateBy keeps the last one.
     */
    private fun <K, V : Translatable<V>> translate(
        items: Map<K, V>,
        translationLanguage: String?,
        tenantId: TenantId,
        keyMapper: (V) -> K
    ): Map<K, V> =
        translationService.translate(items.values.toList(), translationLanguage, tenantId).associateBy(keyMapper)

    /**
     * Each parent's ancestor list is rebuilt from translated copies, and the order of every list
     * is kept.
     */
    private fun translateAncestors(
        ancestors: Map<ParentId, List<Ancestor>>,
        translationLanguage: String?,
        tenantId: TenantId
    ): Map<ParentId, List<Ancestor>> {
        // Flattening lets every wiki and every chapter be translated in one call per type, instead
        // of one call per parent.
        val allAncestors = ancestors.values.flatten()
        val allTranslatedAncestorWiki =
            translationService.translate(allAncestors.filterIsInstance<Wiki>(), translationLanguage, tenantId)
                .associateBy { it.id }
        val allTranslatedAncestorChapter =
            translationService.translate(allAncestors.filterIsInstance<Chapter>(), translationLanguage, tenantId)
                .associateBy { it.id }
        // Each ancestor is replaced by the translated wiki or chapter with the same id. If neither
        // exists, the null cast to Ancestor throws.
        return ancestors.mapValues { (_, ancestorList) ->
            ancestorList
                .map {
                    ((allTranslatedAncestorWiki[it.id] ?: allTranslatedAncestorChapter[it.id]) as Ancestor)
                }
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(SubscriptionApplicationService::class.java)

        /**
         * Holds the loaded items after the read filter. Articles and their latest published
         * versions share ArticleId keys.
         */
        private data class ReadableItems(
            val wikis: Map<WikiId, Wiki>,
            val chapters: Map<ChapterId, Chapter>,
            val articles: Map<ArticleId, Article>,
            val articleVersions: Map<ArticleId, ArticleVersion>,
        )
    }
}
