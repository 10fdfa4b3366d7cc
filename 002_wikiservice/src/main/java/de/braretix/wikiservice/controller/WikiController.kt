/*
 * Exposes the wiki service's REST API under /api as a thin layer over nine application services.
 * Each handler takes path variables, query parameters and JSON bodies, turns raw id strings into
 * typed ids with parentIdOf and itemIdOf, caps page sizes, and returns whatever the service
 * returns for Spring to serialize. Every handler except the link-status lookup passes the
 * request's AuthContext on, so permission checks happen in the services rather than here. The
 * controller keeps no state of its own beyond the injected services, and no handler depends on
 * another having been called first.
 */
package de.braretix.wikiservice.controller

import de.braretix.search.shared.model.TenantId
import de.braretix.wikiservice.application.ArticleApplicationService
import de.braretix.wikiservice.application.ChapterApplicationService
import de.braretix.wikiservice.application.GlobalConfigApplicationService
import de.braretix.wikiservice.application.PermissionApplicationService
import de.braretix.wikiservice.application.SearchApplicationService
import de.braretix.wikiservice.application.SubscriptionApplicationService
import de.braretix.wikiservice.application.TableOfContentsApplicationService
import de.braretix.wikiservice.application.WikiApplicationService
import de.braretix.wikiservice.application.model.ArchivedStatus
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ArticleHeadingDto
import de.braretix.wikiservice.application.model.ArticleUpdateResultDto
import de.braretix.wikiservice.application.model.ArticleVersionListItemDto
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.ContentCountDto
import de.braretix.wikiservice.application.model.CreateArticleDto
import de.braretix.wikiservice.application.model.CreateOrUpdateChapterDto
import de.braretix.wikiservice.application.model.CreateOrUpdateWikiDto
import de.braretix.wikiservice.application.model.GlobalConfigDto
import de.braretix.wikiservice.application.model.MoveArticleDto
import de.braretix.wikiservice.application.model.PageDto
import de.braretix.wikiservice.application.model.PermissionDto
import de.braretix.wikiservice.application.model.PreviewDto
import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.application.model.PublishArticleDto
import de.braretix.wikiservice.application.model.RequestApprovalDto
import de.braretix.wikiservice.application.model.RequestApprovalForNewArticleDto
import de.braretix.wikiservice.application.model.SaveArticleDraftDto
import de.braretix.wikiservice.application.model.SubscriptionDto
import de.braretix.wikiservice.application.model.TableOfContentsDto
import de.braretix.wikiservice.application.model.TranslatablePageDto
import de.braretix.wikiservice.application.model.UpdateApprovalProcessSettingsDto
import de.braretix.wikiservice.application.model.UpdatePermissionItemDto
import de.braretix.wikiservice.application.model.UpdateSubscriptionDto
import de.braretix.wikiservice.application.model.UpdateTableOfContentsElementDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.application.model.WikiMoveTargetDto
import de.braretix.wikiservice.application.model.WikiOverviewConfigDto
import de.braretix.wikiservice.application.model.WikiPreviewDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.WikiOverviewApplicationService
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.model.UpdateTableOfContentsElement
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.DbWikiOverview.Companion.Direction
import de.braretix.wikiservice.persistence.model.DbWikiOverview.Companion.Sort
import de.braretix.wikiservice.util.itemIdOf
import de.braretix.wikiservice.util.parentIdOf

import org.springframework.validation.annotation.Validated
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * All routes below are relative to /api. The constructor-injected services are the only
 * collaborators, and the controller never calls one service from another service's handler.
 */
@RequestMapping("/api")
@RestController
class WikiController(
    private val articleApplicationService: ArticleApplicationService,
    private val subscriptionApplicationService: SubscriptionApplicationService,
    private val globalConfigApplicationService: GlobalConfigApplicationService,
    private val wikiOverviewApplicationService: WikiOverviewApplicationService,
    private val wikiApplicationService: WikiApplicationService,
    private val permissionApplicationService: PermissionApplicationService,
    private val chapterApplicationService: ChapterApplicationService,
    private val tableOfContentsApplicationService: TableOfContentsApplicationService,
    private val searchApplicationService: SearchApplicationService
) {
    /**
     * Returns one article. It reads the published form unless preferDraft asks for a draft,
     * optionally translated into translationLanguage.
     */
    @GetMapping("/articles/{articleId}")
    fun getArticle(
        @PathVariable("articleId") articleId: ArticleId,
        @RequestParam(value = "preferDraft", required = false) preferDraft: Boolean,
        @RequestParam(value = "translationLanguage", required = false) translationLanguage: String?,
        authContext: AuthContext
    ): ArticleDto {
        // The argument order here (authContext before translationLanguage) differs from the other
        // read calls, so keep it in step with the service signature when either changes.
        return articleApplicationService.read(articleId, preferDraft, authContext, translationLanguage)
    }

    /**
     * Creates an article under a parent given as a raw id. isDraft in the body is passed on, so
     * the same endpoint can create either a draft or a published article.
     */
    @PostMapping("/articles")
    fun createArticle(
        @Validated @RequestBody articleInfo: CreateArticleDto,
        authContext: AuthContext
    ): ArticleDto {
        // parentIdOf converts the body's untyped parentId into the typed parent id the service
        // expects. The remaining fields are passed on unchanged.
        return articleApplicationService.create(
            parentIdOf(articleInfo.parentId),
            articleInfo.title,
            articleInfo.content,
            articleInfo.textContent,
            articleInfo.isDraft,
            authContext
        )
    }

    /**
     * Stores unpublished edits to an existing article. The result type is shared with publish and
     * the approval-request endpoints.
     */
    @PutMapping("/articles/{articleId}/saveDraft")
    fun saveArticleDraft(
        @PathVariable("articleId") articleId: ArticleId,
        @Validated @RequestBody articleInfo: SaveArticleDraftDto,
        authContext: AuthContext
    ): ArticleUpdateResultDto {
        // Only title, content and textContent are passed on. Any other fields of
        // SaveArticleDraftDto are not read here.
        return articleApplicationService.saveDraft(
            articleId,
            articleInfo.title,
            articleInfo.content,
            articleInfo.textContent,
            authContext
        )
    }

    /**
     * Publishes new content for an existing article in one step. sendNotification from the body
     * decides whether subscribers are told.
     */
    @PutMapping("/articles/{articleId}/publish")
    fun publishArticle(
        @PathVariable("articleId") articleId: ArticleId,
        @Validated @RequestBody articleInfo: PublishArticleDto,
        authContext: AuthContext
    ): ArticleUpdateResultDto {
        // Same arguments as saveDraft plus sendNotification, which sits between textContent and
        // authContext.
        return articleApplicationService.publish(
            articleId,
            articleInfo.title,
            articleInfo.content,
            articleInfo.textContent,
            articleInfo.sendNotification,
            authContext
        )
    }

    /**
     * Creates a new article that is not published directly but sent to the named approver. The
     * parent is converted with parentIdOf as in createArticle.
     */
    @PostMapping("/articles/requestApproval")
    fun requestApprovalForNewArticle(
        @Validated @RequestBody articleInfo: RequestApprovalForNewArticleDto,
        authContext: AuthContext
    ): ArticleUpdateResultDto {
        // The approver comes straight from the body and is not checked against getWikiApprovers
        // here. Any such check belongs to the service.
        return articleApplicationService.requestApprovalForNewArticle(
            parentIdOf(articleInfo.parentId),
            articleInfo.title,
            articleInfo.content,
            articleInfo.textContent,
            articleInfo.approver,
            authContext
        )
    }

    /**
     * Submits edits to an existing article for approval. It mirrors requestApprovalForNewArticle
     * but addresses the article by path id instead of a parent.
     */
    @PutMapping("/articles/{articleId}/requestApproval")
    fun requestApproval(
        @PathVariable("articleId") articleId: ArticleId,
        @Validated @RequestBody articleInfo: RequestApprovalDto,
        authContext: AuthContext
    ): ArticleUpdateResultDto {
        return articleApplicationService.requestApproval(
            articleId,
            articleInfo.title,
            articleInfo.content,
            articleInfo.textContent,
            articleInfo.approver,
            authContext
        )
    }

    /**
     * Approves the pending request on the article and returns the id of the resulting article
     * version. No body is read.
     */
    @PutMapping("/articles/{articleId}/acceptApprovalRequest")
    fun acceptApprovalRequest(
        @PathVariable("articleId") articleId: ArticleId,
        authContext: AuthContext
    ): ArticleVersionId = articleApplicationService.acceptApprovalRequest(articleId, authContext)

    /**
     * Rejects the pending request. Like accept, it needs only the article id and returns an
     * ArticleVersionId.
     */
    @PutMapping("/articles/{articleId}/rejectApprovalRequest")
    fun rejectApprovalRequest(
        @PathVariable("articleId") articleId: ArticleId,
        authContext: AuthContext
    ): ArticleVersionId = articleApplicationService.rejectApprovalRequest(articleId, authContext)

    @PutMapping("/articles/{articleId}/move")
    fun moveArticle(
        @PathVariable("articleId") articleId: ArticleId,
        @RequestBody articleInfo: MoveArticleDto,
        authContext: AuthContext
    ): ArticleDto {
        return articleApplicationService.move(articleId, parentIdOf(articleInfo.parentId), authContext)
    }

    /**
     * Duplicates the article and returns the new copy. It is a POST because it creates a resource
     * and takes no body.
     */
    @PostMapping("/articles/{articleId}/copy")
    fun copyArticle(
        @PathVariable("articleId") articleId: ArticleId,
        authContext: AuthContext
    ): ArticleDto = articleApplicationService.copy(articleId, authContext)

    /**
     * Deletes the article and returns its DTO as it was handed back by the service.
     */
    @DeleteMapping("/articles/{articleId}")
    fun deleteArticle(
        @PathVariable("articleId") articleId: ArticleId,
        authContext: AuthContext
    ): ArticleDto {
        return articleApplicationService.delete(articleId, authContext)
    }

    /**
     * Archives the article. Archived articles are then listed by the table of contents only when a
     * matching archivedStatus is requested there.
     */
    @PutMapping("/articles/{articleId}/archive")
    fun archiveArticle(
        @PathVariable("articleId") articleId: ArticleId,
        authContext: AuthContext
    ): ArticleDto = articleApplicationService.archive(articleId, authContext)

    /**
     * Reverses archiveArticle. It uses the same path pattern and response type.
     */
    @PutMapping("/articles/{articleId}/unarchive")
    fun unarchiveArticle(
        @PathVariable("articleId") articleId: ArticleId,
        authContext: AuthContext
    ): ArticleDto = articleApplicationService.unarchive(articleId, authContext)

    /**
     * Lists the headings of the article. The path is /articleHeadings/{id} rather than nested
     * under /articles.
     */
    @GetMapping("/articleHeadings/{articleId}")
    fun getArticleHeadings(
        @PathVariable("articleId") articleId: ArticleId,
        authContext: AuthContext
    ): List<ArticleHeadingDto> {
        return articleApplicationService.readHeadingsOfArticle(articleId, authContext)
    }

    /**
     * Pages through the article's versions. Page defaults to 0 and pageSize to 30. coerceAtMost
     * caps only the upper end: 500 becomes 100, while 30, 0 or a negative value is passed on
     * unchanged. The return type is nullable, so the service may yield no page.
     */
    @GetMapping("/articles/{articleId}/versionHistory")
    fun getVersionHistoryForArticle(
        @PathVariable("articleId") articleId: ArticleId,
        @RequestParam(value = "page", required = false, defaultValue = "0") page: Int,
        @RequestParam(value = "pageSize", required = false, defaultValue = "30") pageSize: Int,
        authContext: AuthContext
    ): PageDto<ArticleVersionListItemDto>? = articleApplicationService.readArticleVersions(articleId, page, pageSize.coerceAtMost(MAX_PAGE_SIZE), authContext)

    /**
     * Sets or refreshes the caller's editing token on the article. The Boolean result comes from
     * the service, and the DELETE on the same path releases the token.
     */
    @PutMapping("/articles/{articleId}/token")
    fun updateEditingTokenForArticle(@PathVariable("articleId") articleId: ArticleId, authContext: AuthContext): Boolean {
        return articleApplicationService.updateEditingToken(articleId, authContext)
    }

    /**
     * Takes a JSON array of id strings and reports, for each one, a true or false status used for
     * links in ProseMirror documents. The route ends with a slash, so the mapping is for that
     * exact path.
     */
    @PostMapping("/prosemirror/linkStatus/")
    fun getLinkStatus(@RequestBody ids: Set<String>, authContext: AuthContext): Map<String, Boolean> {
        // Unlike the other handlers, only the tenant is passed on. The wiki's own tenant id is
        // rewrapped into the search module's TenantId type, so the lookup is scoped by tenant but
        // not by the user's permissions at this layer.
        return searchApplicationService
            .prosemirrorLinkStatus(ids, TenantId(authContext.tenantId.id))
    }

    /**
     * Releases the editing token taken with the PUT on the same path.
     */
    @DeleteMapping("/articles/{articleId}/token")
    fun deleteEditingTokenForArticle(@PathVariable("articleId") articleId: ArticleId, authContext: AuthContext): Boolean {
        return articleApplicationService.deleteEditingToken(articleId, authContext)
    }

    /**
     * Reads one historical version by its version id rather than by article id, returning it in
     * the same ArticleDto shape as getArticle.
     */
    @GetMapping("/articleVersions/{articleVersionId}")
    fun getArticleVersion(
        @PathVariable("articleVersionId") articleVersionId: ArticleVersionId,
        authContext: AuthContext
    ): ArticleDto = articleApplicationService.readArticleByVersionId(articleVersionId, authContext)

    /**
     * Reads a chapter, optionally translated. Here the language comes before authContext in the
     * service call.
     */
    @GetMapping("/chapters/{chapterId}")
    fun getChapter(
        @PathVariable("chapterId") chapterId: ChapterId,
        @RequestParam(value = "translationLanguage", required = false) translationLanguage: String?,
        authContext: AuthContext
    ): ChapterDto {
        return chapterApplicationService.read(chapterId, translationLanguage, authContext)
    }

    /**
     * Creates a chapter. The whole validated DTO is handed to the service, without the
     * field-by-field unpacking used for articles.
     */
    @PostMapping("/chapters")
    fun createChapter(
        @Validated @RequestBody chapter: CreateOrUpdateChapterDto,
        authContext: AuthContext
    ): ChapterDto = chapterApplicationService.create(chapter, authContext)

    /**
     * Updates a chapter with the same DTO type used for creation. The target comes from the path.
     */
    @PutMapping("/chapters/{chapterId}")
    fun updateChapter(
        @PathVariable("chapterId") chapterId: ChapterId,
        @Validated @RequestBody chapter: CreateOrUpdateChapterDto,
        authContext: AuthContext
    ): ChapterDto {
        return chapterApplicationService.update(chapterId, chapter, authContext)
    }

    /**
     * Deletes the chapter and returns its DTO.
     */
    @DeleteMapping("/chapters/{chapterId}")
    fun deleteChapter(
        @PathVariable("chapterId") chapterId: ChapterId,
        authContext: AuthContext
    ): ChapterDto = chapterApplicationService.delete(chapterId, authContext)

    /**
     * A PUT that both creates and changes a subscription, so repeating it with the same body sets
     * the same state again.
     */
    @PutMapping("/subscriptions")
    fun createOrUpdateSubscription(
        @RequestBody subscriptionInfo: UpdateSubscriptionDto,
        authContext: AuthContext
    ): SubscriptionDto {
        // itemIdOf turns the raw id into a typed item id, so one endpoint serves subscriptions to
        // any kind of item.
        return subscriptionApplicationService.setSubscription(
            itemIdOf(subscriptionInfo.itemId),
            subscriptionInfo.subscriptionState,
            authContext
        )
    }

    /**
     * Returns the tenant-wide configuration. There are no parameters besides the auth context.
     */
    @GetMapping("/globalConfig")
    fun getGlobalConfig(authContext: AuthContext): GlobalConfigDto {
        return globalConfigApplicationService.getGlobalConfig(authContext)
    }

    /**
     * Stores the caller's overview preferences: sort key, sort direction and display mode. The
     * service result is echoed back.
     */
    @PutMapping("/overviewConfig")
    fun changeOverviewConfig(
        @RequestBody configDto: WikiOverviewConfigDto,
        authContext: AuthContext
    ): WikiOverviewConfigDto =
        wikiOverviewApplicationService.setWikiOverviewConfig(
            configDto.key,
            configDto.direction,
            configDto.display,
            authContext
        )

    /**
     * Pages through wiki previews. sortKey and sortDirection are bound by name to the Sort and
     * Direction enums, defaulting to TITLE and ASCENDING. A name that matches no constant fails
     * binding before the service is reached.
     */
    @GetMapping("/wikiPreviews")
    fun getWikiPreviews(
        @RequestParam(value = "page", required = false, defaultValue = "0") page: Int,
        @RequestParam(value = "pageSize", required = false, defaultValue = "30") pageSize: Int,
        @RequestParam(value = "sortKey", required = false, defaultValue = "TITLE") sortKey: Sort,
        @RequestParam(value = "sortDirection", required = false, defaultValue = "ASCENDING") sortDirection: Direction,
        @RequestParam(value = "translationLanguage", required = false) translationLanguage: String?,
        authContext: AuthContext
    ): TranslatablePageDto<WikiPreviewDto> {
        // pageSize is capped at MAX_PAGE_SIZE exactly as in the version history. For example,
        // pageSize=250 yields 100.
        return wikiApplicationService.getWikiList(
            page,
            pageSize.coerceAtMost(MAX_PAGE_SIZE),
            sortKey,
            sortDirection,
            translationLanguage,
            authContext
        )
    }

    /**
     * Lists wikis an item can be moved into, filtered by queryString. When the parameter is
     * omitted, the empty default is passed on.
     */
    @GetMapping("/wikiMoveTargets")
    fun getWikiMoveTargets(
        @RequestParam(value = "queryString", required = false, defaultValue = "") queryString: String,
        authContext: AuthContext
    ): List<WikiMoveTargetDto> = wikiApplicationService.getWikiMoveTargetList(queryString, authContext)

    /**
     * Creates a wiki from a validated body. The DTO type is shared with updateWiki.
     */
    @PostMapping("/wikis")
    fun createWiki(
        @Validated @RequestBody wiki: CreateOrUpdateWikiDto,
        authContext: AuthContext
    ): WikiDto {
        return wikiApplicationService.create(wiki, authContext)
    }

    /**
     * Reads one wiki, optionally translated.
     */
    @GetMapping("/wikis/{wikiId}")
    fun getWiki(
        @PathVariable("wikiId") wikiId: WikiId,
        @RequestParam(value = "translationLanguage", required = false) translationLanguage: String?,
        authContext: AuthContext
    ): WikiDto {
        return wikiApplicationService.read(wikiId, translationLanguage, authContext)
    }

    /**
     * Returns the profiles allowed to approve content in this wiki. As a Set, it holds each
     * profile once.
     */
    @GetMapping("/wikis/{wikiId}/approvers")
    fun getWikiApprovers(
        @PathVariable("wikiId") wikiId: WikiId,
        authContext: AuthContext
    ): Set<ProfileDto> {
        return permissionApplicationService.getWikiApprovers(wikiId, authContext)
    }

    /**
     * Replaces the wiki's editable fields with the validated body.
     */
    @PutMapping("/wikis/{wikiId}")
    fun updateWiki(
        @PathVariable("wikiId") wikiId: WikiId,
        @Validated @RequestBody updateWikiDto: CreateOrUpdateWikiDto,
        authContext: AuthContext
    ): WikiDto {
        return wikiApplicationService.update(wikiId, updateWikiDto, authContext)
    }

    /**
     * Deletes the wiki and returns its DTO.
     */
    @DeleteMapping("/wikis/{wikiId}")
    fun deleteWiki(
        @PathVariable("wikiId") wikiId: WikiId,
        authContext: AuthContext
    ): WikiDto {
        return wikiApplicationService.delete(wikiId, authContext)
    }

    @PutMapping("/wikis/{wikiId}/approvalProcessSettings")
    fun updateApprovalProcessSettings(
        @PathVariable("wikiId") wikiId: WikiId,
        @RequestBody updatedSettings: UpdateApprovalProcessSettingsDto,
        authContext: AuthContext
    ): WikiDto {
        return wikiApplicationService.updateApprovalProcessSettings(wikiId, updatedSettings, authContext)
    }

    /**
     * Lists the wiki's permission entries.
     */
    @GetMapping("/wikis/{wikiId}/permissions")
    fun getWikiPermissions(
        @PathVariable("wikiId") wikiId: WikiId,
        authContext: AuthContext
    ): List<PermissionDto> {
        return permissionApplicationService.getWikiPermissions(wikiId, authContext)
    }

    @PutMapping("/wikis/{wikiId}/permissions")
    fun setWikiPermissions(
        @PathVariable("wikiId") wikiId: WikiId,
        @RequestBody updatedPermissions: List<UpdatePermissionItemDto>,
        authContext: AuthContext
    ): List<PermissionDto> {
        return permissionApplicationService.setWikiPermissions(wikiId, updatedPermissions, authContext)
    }

    /**
     * Returns content counts for the whole wiki. The same DTO type is used for chapters.
     */
    @GetMapping("/wikis/{wikiId}/contentCount")
    fun getWikiContentCount(
        @PathVariable("wikiId") wikiId: WikiId,
        authContext: AuthContext
    ): ContentCountDto = wikiApplicationService.getContentCount(wikiId, authContext)

    /**
     * Reads the wiki's tree of chapters and articles. archivedStatus defaults to UNARCHIVED, so
     * archived items are left out unless another status is requested.
     */
    @GetMapping("/wikis/{wikiId}/tableOfContents")
    fun getWikiTableOfContents(
        @PathVariable("wikiId") wikiId: WikiId,
        @RequestParam(value = "translationLanguage", required = false) translationLanguage: String?,
        @RequestParam(value = "archivedStatus", required = false, defaultValue = "UNARCHIVED") archivedStatus: ArchivedStatus,
        authContext: AuthContext
    ): TableOfContentsDto {
        // The service takes archivedStatus before translationLanguage, which is the reverse of the
        // query parameter order above.
        return tableOfContentsApplicationService.read(wikiId, archivedStatus, translationLanguage, authContext)
    }

    /**
     * Rewrites the tree's structure. It is a POST even though it changes existing items, and
     * archivedStatus selects which view of the tree the update applies to, again defaulting to
     * UNARCHIVED.
     */
    @PostMapping("/wikis/{wikiId}/tableOfContents")
    fun updateWikiTableOfContents(
        @PathVariable("wikiId") wikiId: WikiId,
        @RequestBody updatedItems: List<UpdateTableOfContentsElementDto>,
        @RequestParam(value = "archivedStatus", required = false, defaultValue = "UNARCHIVED") archivedStatus: ArchivedStatus,
        authContext: AuthContext
    ): TableOfContentsDto {
        // Each DTO is mapped one to one into a business UpdateTableOfContentsElement, keeping list
        // order. An empty list is passed on as an empty list.
        return tableOfContentsApplicationService.update(
            wikiId,
            archivedStatus,
            updatedItems.map {
                // Both ids are converted from raw strings: itemIdOf for the element itself and
                // parentIdOf for its new parent.
                UpdateTableOfContentsElement(
                    itemIdOf(it.id),
                    parentIdOf(it.parentId)
                )
            },
            authContext
        )
    }

    /**
     * Content counts for a single chapter, the chapter-level counterpart of getWikiContentCount.
     */
    @GetMapping("/chapters/{chapterId}/contentCount")
    fun getChapterContentCount(
        @PathVariable("chapterId") chapterId: ChapterId,
        authContext: AuthContext
    ): ContentCountDto = chapterApplicationService.getContentCount(chapterId, authContext)

    /**
     * Pages through everything the caller subscribes to. Items can be of different kinds, so the
     * page holds PreviewDto of any type.
     */
    @GetMapping("/subscribedItems")
    fun getSubscribedItems(
        @RequestParam(value = "page", required = false, defaultValue = "0") page: Int,
        @RequestParam(value = "pageSize", required = false, defaultValue = "30") pageSize: Int,
        @RequestParam(value = "translationLanguage", required = false) translationLanguage: String?,
        authContext: AuthContext
    ): TranslatablePageDto<out PreviewDto<*>> {
        // Uses the same paging defaults and the same upper cap as the other paged endpoints.
        return subscriptionApplicationService.getSubscribedItems(
            page,
            pageSize.coerceAtMost(MAX_PAGE_SIZE),
            translationLanguage,
            authContext
        )
    }

    /**
     * MAX_PAGE_SIZE is private and caps the three paged endpoints. The length limits are public
     * constants, so code outside this class can refer to them.
     */
    companion object {
        /**
         * Upper bound applied with coerceAtMost. It does not set a lower bound.
         */
        private const val MAX_PAGE_SIZE = 100
        /**
         * Public limit on title length, kept next to the page cap.
         */
        const val MAX_TITLE_LENGTH = 250
        /**
         * Public limit on description length, kept next to the page cap.
         */
        const val MAX_DESCRIPTION_LENGTH = 400
    }
}
