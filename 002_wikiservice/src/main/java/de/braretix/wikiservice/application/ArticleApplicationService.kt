/*
 * Coordinates the article use cases of a wiki. Each public method loads the article, or resolves
 * its wiki from a parent, then checks the caller's rights through AuthContext and the wiki's
 * approval settings. It hands the actual change to the business services and returns DTOs. Most
 * responses are built by articleToDto, which gathers subscription, user info, archive details,
 * referenced profiles and an optional translation into one ArticleDto. Write paths usually end by
 * calling read, so the answer reflects the stored state. Approval is a sequence: a draft is saved,
 * a request names an approver, and only that approver can accept it (which publishes the draft) or
 * reject it. The approval process counts as on only when both the global feature flag and the
 * wiki's own flag are set.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.ArchiveDto
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ArticleHeadingDto
import de.braretix.wikiservice.application.model.ArticleUpdateResultDto
import de.braretix.wikiservice.application.model.ArticleUpdateStatus
import de.braretix.wikiservice.application.model.ArticleVersionListItemDto
import de.braretix.wikiservice.application.model.ArticleVersionListItemDto.Companion.toDto
import de.braretix.wikiservice.application.model.PageDto
import de.braretix.wikiservice.application.model.ProfileDto.Companion.toDto
import de.braretix.wikiservice.application.model.toPageDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.AncestorService
import de.braretix.wikiservice.business.ApprovalRequestService
import de.braretix.wikiservice.business.ArchiveService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.SubscriptionService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.exceptions.ArticleNotFoundException
import de.braretix.wikiservice.business.exceptions.ArticleVersionNotFoundException
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.business.model.ArticleUpdateResult
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.config.WikiApprovalProcessProperties
import de.braretix.wikiservice.drive.DriveService
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.prosemirror.driveMediaIdsFromPMContent
import de.braretix.wikiservice.prosemirror.swapAllDriveIds
import de.braretix.wikiservice.translation.TranslationService

import java.time.Clock

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * maxEditingTokenDuration comes from service.maxArticleEditingTokenDurationSec and defaults to
 * 28800 seconds, i.e. eight hours. It is only passed to ArticleDto.toDto together with clock.
 */
@Service
class ArticleApplicationService(
    private val articleService: ArticleService,
    private val wikiService: WikiService,
    private val approvalRequestService: ApprovalRequestService,
    private val ancestorService: AncestorService,
    private val profileService: ProfileService,
    private val userInfoApplicationService: UserInfoApplicationService,
    private val subscriptionService: SubscriptionService,
    private val deletionService: DeletionService,
    private val archiveService: ArchiveService,
    private val translationService: TranslationService,
    private val authorizationService: AuthorizationService,
    private val approvalProcessProperties: WikiApprovalProcessProperties,
    private val clock: Clock,
    @Value("\${service.maxArticleEditingTokenDurationSec:28800}") private val maxEditingTokenDuration: Long,
    private val driveService: DriveService
) {

    /**
     * Chooses which version to show. If a draft exists and either preferDraft is set or nothing is
     * published, the draft is returned and write rights are required. If nothing exists at all,
     * ArticleNotFoundException is raised. Otherwise the published version is returned with read
     * rights only. Example: preferDraft=false, with both a published version and a draft, takes
     * the published branch; a writer still sees the draft id and approver, while a reader sees
     * neither.
     */
    fun read(
        articleId: ArticleId,
        preferDraft: Boolean,
        authContext: AuthContext,
        translationLanguage: String? = null
    ): ArticleDto {
        val article = articleService.read(articleId)

        // Both versions and the approver are fetched up front, because the branch taken depends on
        // whether each one exists.
        val publishedArticleVersion = articleService.findLatestPublishedArticleVersion(articleId)
        val draftArticleVersion = articleService.findDraftArticleVersion(articleId)
        val approver = approvalRequestService.getApprover(articleId)

        // The draft is passed both as the shown version and as the draft reference, so the DTO
        // carries its own id as the draft id.
        if (draftArticleVersion != null && (preferDraft || publishedArticleVersion == null)) {
            authContext.checkWriteWiki(article.wikiId)

            return articleToDto(
                article,
                draftArticleVersion,
                draftArticleVersion,
                approver,
                authContext,
                translationLanguage
            )
        } else if (publishedArticleVersion == null) {
            // Reached only when there is no draft and no published version.
            throw ArticleNotFoundException(articleId)
        } else {
            authContext.checkReadWiki(article.wikiId)

            // Used to hide the pending draft and the approver from users who may only read.
            val isWriter = userInfoApplicationService.isWriter(article.wikiId, authContext.user)

            return articleToDto(
                article,
                publishedArticleVersion,
                if (isWriter) draftArticleVersion else null,
                if (isWriter) approver else null,
                authContext,
                translationLanguage
            )
        }
    }

    /**
     * Position and wiki are resolved from the parent before the write check, so an unknown parent
     * fails in ancestorService rather than in authorization. The approver passed to articleToDto
     * is always null because a freshly created article has no approval request yet.
     */
    fun create(
        parentId: ParentId,
        title: String,
        content: String,
        textContent: String,
        isDraft: Boolean,
        authContext: AuthContext
    ): ArticleDto {
        val wikiId = ancestorService.getAncestorWikiId(parentId)
        val position = ancestorService.getNextPositionForParent(parentId)

        authContext.checkWriteWiki(wikiId)

        val wiki = wikiService.read(wikiId)
        val isApprovalProcessEnabled =
            approvalProcessProperties.isWikiApprovalProcessFeatureEnabled && wiki.approvalProcessEnabled

        // With approval on, only drafts may be created. Published content must then go through
        // requestApprovalForNewArticle and acceptApprovalRequest.
        if (isApprovalProcessEnabled && !isDraft) {
            throw IllegalArgumentException("Approval process is enabled - articles cannot be directly created")
        }

        val article = articleService.create(
            parentId,
            wikiId,
            title,
            content,
            textContent,
            authContext.user,
            position,
            draft = isDraft
        )

        // Draft creation returns the draft twice, so the client sees its id. A direct publish
        // returns the latest published version with no draft reference.
        return if (isDraft) {
            val draftVersion = articleService.getDraftArticleVersion(article.id)
            articleToDto(article, draftVersion, draftVersion, null, authContext)
        } else {
            val articleVersion = articleService.getLatestPublishedArticleVersion(article.id)
            articleToDto(article, articleVersion, null, null, authContext)
        }
    }

    /**
     * Direct publishing is allowed only while the approval process is off. The result maps
     * ArticleUpdateResult.Updated to UPDATED and every other result to NO_CHANGES.
     */
    @Transactional
    fun publish(
        articleId: ArticleId,
        title: String,
        content: String,
        textContent: String,
        sendNotification: Boolean,
        authContext: AuthContext
    ): ArticleUpdateResultDto {
        val article = articleService.read(articleId)

        authContext.checkWriteWiki(article.wikiId)

        val wiki = wikiService.read(article.wikiId)
        val isApprovalProcessEnabled =
            approvalProcessProperties.isWikiApprovalProcessFeatureEnabled && wiki.approvalProcessEnabled

        if (isApprovalProcessEnabled) {
            throw IllegalArgumentException("Approval process is enabled - articles cannot be directly published")
        }

        // The last argument is null here, whereas acceptApprovalRequest passes the accepting user
        // in the same position.
        val updateResult =
            articleService.publish(
                article.id,
                title,
                content,
                textContent,
                authContext.user,
                sendNotification,
                null
            )
        val articleWasUpdated = (updateResult == ArticleUpdateResult.Updated)

        // preferDraft=false returns the published version. read also repeats the authorization
        // checks for the response.
        return ArticleUpdateResultDto(
            read(articleId, false, authContext),
            if (articleWasUpdated) ArticleUpdateStatus.UPDATED else ArticleUpdateStatus.NO_CHANGES
        )
    }

    /**
     * Saving a draft needs only write rights, even with approval on. Any result other than Updated
     * is reported as NO_CHANGES.
     */
    @Transactional
    fun saveDraft(
        articleId: ArticleId,
        title: String,
        content: String,
        textContent: String,
        authContext: AuthContext
    ): ArticleUpdateResultDto {
        val article = articleService.read(articleId)

        authContext.checkWriteWiki(article.wikiId)

        val updateResult =
            articleService.saveDraft(
                article.id,
                title,
                content,
                textContent,
                authContext.user
            )
        val articleWasUpdated = (updateResult == ArticleUpdateResult.Updated)

        // The wiki is read only when the draft really changed. The pending approval request is
        // then dropped, because acceptance publishes the current draft and must not publish
        // content altered after the request was made.
        if (articleWasUpdated) {
            val wiki = wikiService.read(article.wikiId)
            val isApprovalProcessEnabled =
                approvalProcessProperties.isWikiApprovalProcessFeatureEnabled && wiki.approvalProcessEnabled
            if (isApprovalProcessEnabled) {
                approvalRequestService.delete(articleId)
            }
        }

        // For an article that is already published, this returns the published version plus the
        // new draft id for writers. It does not return the saved draft itself.
        return ArticleUpdateResultDto(
            read(articleId, false, authContext),
            if (articleWasUpdated) ArticleUpdateStatus.UPDATED else ArticleUpdateStatus.NO_CHANGES
        )
    }

    /**
     * The checks run in this order: write rights, approval on, approver allowed for this wiki.
     * After that the content is saved as a draft. An unchanged draft that still differs from the
     * published version takes the else branch, so the request is renewed.
     */
    @Transactional
    fun requestApproval(
        articleId: ArticleId,
        title: String,
        content: String,
        textContent: String,
        approver: ProfileId,
        authContext: AuthContext
    ): ArticleUpdateResultDto {
        val article = articleService.read(articleId)
        val wiki = wikiService.read(article.wikiId)

        authContext.checkWriteWiki(article.wikiId)

        checkApprovalProcessEnabled(wiki, "Cannot request approval")
        checkApprover(approver, wiki)

        val updateResult =
            articleService.saveDraft(article.id, title, content, textContent, authContext.user)

        // If the content matches the published version, no request is created and any existing
        // request is left as it is.
        if (updateResult == ArticleUpdateResult.NoDifferencesFromPublishedVersion) {
            return ArticleUpdateResultDto(
                read(articleId, false, authContext),
                ArticleUpdateStatus.NO_CHANGES
            )
        } else {
            // Deleting first means the new request replaces any earlier one, leaving at most one
            // request per article.
            approvalRequestService.delete(articleId)
            createApprovalRequest(articleId, wiki.tenantId, authContext.user, approver)

            return ArticleUpdateResultDto(
                read(articleId, false, authContext),
                ArticleUpdateStatus.UPDATED
            )
        }
    }

    /**
     * All checks run before anything is written. create then re-resolves the wiki and re-checks
     * write rights, and it passes its own approval guard because the article is created as a
     * draft. Both steps run inside this method's transaction.
     */
    @Transactional
    fun requestApprovalForNewArticle(
        parentId: ParentId,
        title: String,
        content: String,
        textContent: String,
        approver: ProfileId,
        authContext: AuthContext
    ): ArticleUpdateResultDto {
        val wikiId = ancestorService.getAncestorWikiId(parentId)
        val wiki = wikiService.read(wikiId)

        authContext.checkWriteWiki(wikiId)

        checkApprovalProcessEnabled(wiki, "Cannot request approval")
        checkApprover(approver, wiki)

        // first create a draft article
        val article = create(parentId, title, content, textContent, true, authContext)

        // then create an approval request for that article
        createApprovalRequest(article.id, wiki.tenantId, authContext.user, approver)

        // The new article has no published version, so read falls through to the draft branch and
        // requires write rights.
        return ArticleUpdateResultDto(read(article.id, false, authContext), ArticleUpdateStatus.UPDATED)
    }

    /**
     * The caller must be an allowed approver for the wiki, checked again now, and must also be the
     * approver named in the pending request. The method returns the draft version id, not the id
     * of the newly published version.
     */
    @Transactional
    fun acceptApprovalRequest(articleId: ArticleId, authContext: AuthContext): ArticleVersionId {
        val article = articleService.read(articleId)
        val wiki = wikiService.read(article.wikiId)

        authContext.checkWriteWiki(article.wikiId)
        checkApprovalProcessEnabled(wiki, "Cannot accept approval request")
        checkApprover(authContext.user, wiki)
        checkApprovalRequestPending(
            articleId,
            authContext.user,
            "Cannot accept approval request"
        )

        // This must be read before publishing, because afterwards the latest published version is
        // the new one. A null value means the article had never been published.
        val previousPublishedVersion = articleService.findLatestPublishedArticleVersion(articleId)
        val draftVersion = articleService.getDraftArticleVersion(articleId)

        // first publish draft version
        articleService.publish(
            article.id,
            draftVersion.title,
            draftVersion.content,
            draftVersion.textContent,
            draftVersion.modifiedBy,
            true,
            authContext.user
        )

        // This is re-read after publishing to obtain the id of the version the draft became.
        val publishedVersion = articleService.getLatestPublishedArticleVersion(article.id)

        // then notify approval system
        approvalRequestService.accept(
            articleId,
            wiki.tenantId,
            draftVersion.title,
            draftVersion.id,
            publishedVersion.id,
            previousPublishedVersion?.id
        )

        return draftVersion.id
    }

    /**
     * Rejection changes no content. It only records the decision against the current draft and the
     * latest published version, if any, and returns the draft id.
     */
    @Transactional
    fun rejectApprovalRequest(articleId: ArticleId, authContext: AuthContext): ArticleVersionId {
        val article = articleService.read(articleId)
        val wiki = wikiService.read(article.wikiId)

        authContext.checkWriteWiki(article.wikiId)
        checkApprovalProcessEnabled(wiki, "Cannot reject approval request")
        checkApprover(authContext.user, wiki)
        checkApprovalRequestPending(
            articleId,
            authContext.user,
            "Cannot reject approval request"
        )

        val publishedVersion = articleService.findLatestPublishedArticleVersion(articleId)
        val draftVersion = articleService.getDraftArticleVersion(articleId)

        approvalRequestService.reject(
            articleId,
            wiki.tenantId,
            draftVersion.id,
            draftVersion.title,
            publishedVersion?.id
        )

        return draftVersion.id
    }

    /**
     * This holds the same two-flag rule that create, publish, saveDraft and readArticleVersions
     * compute inline.
     */
    private fun checkApprovalProcessEnabled(wiki: Wiki, errorMessagePrefix: String) {
        val isApprovalProcessEnabled =
            approvalProcessProperties.isWikiApprovalProcessFeatureEnabled && wiki.approvalProcessEnabled

        if (!isApprovalProcessEnabled) {
            throw IllegalArgumentException("$errorMessagePrefix - approval process is not enabled for ${wiki.id}")
        }
    }

    /**
     * A missing request raises IllegalStateException. A request addressed to someone else raises
     * IllegalArgumentException, so the two cases can be told apart.
     */
    private fun checkApprovalRequestPending(
        articleId: ArticleId,
        user: ProfileId,
        errorMessagePrefix: String
    ) {
        val approver = approvalRequestService.getApprover(articleId)
            ?: throw IllegalStateException("$errorMessagePrefix - no request pending for $articleId")

        if (approver != user) {
            throw IllegalArgumentException("$errorMessagePrefix - $user is not the correct approver ($approver)")
        }
    }

    /**
     * Records the draft and, when it differs, the latest published version. The published id is
     * passed as null both when the article was never published and when the latest published
     * version id equals the draft's id.
     */
    private fun createApprovalRequest(
        articleId: ArticleId,
        tenantId: TenantId,
        requester: ProfileId,
        approver: ProfileId
    ) {
        val publishedVersionId = articleService.findLatestPublishedArticleVersion(articleId)?.id
        val draftVersion = articleService.getDraftArticleVersion(articleId)

        approvalRequestService.create(
            articleId,
            tenantId,
            requester,
            approver,
            draftVersion.id,
            draftVersion.title,
            if (publishedVersionId == draftVersion.id) null else publishedVersionId
        )
    }

    /**
     * The permission check sees both the current wiki and the wiki of the target parent, so moves
     * across wikis are judged on both. read reloads the article afterwards and authorizes against
     * its wiki as it is after the move.
     */
    @Transactional
    fun move(articleId: ArticleId, toParent: ParentId, authContext: AuthContext): ArticleDto {
        val article = articleService.read(articleId)
        val toWikiId = ancestorService.getAncestorWikiId(toParent)

        authContext.checkMoveWikiContent(article.wikiId, toWikiId)

        ancestorService.moveArticle(articleId, toParent, authContext.user)

        return read(articleId, false, authContext)
    }

    /**
     * Copies the latest published version into a new draft placed at the end of the same parent.
     * Only write rights on the source wiki are checked, and the caller becomes the creator.
     */
    @Transactional
    fun copy(articleId: ArticleId, authContext: AuthContext): ArticleDto {
        // get article details from old article.
        val article = articleService.read(articleId)
        authContext.checkWriteWiki(article.wikiId)

        val oldArticleVersion = articleService.getLatestPublishedArticleVersion(article.id)
        val position = ancestorService.getNextPositionForParent(article.parentId)

        //copy all drive files for the new article.
        val oldDriveMediaIds = driveMediaIdsFromPMContent(oldArticleVersion.content)
        // Media referenced in the content is duplicated first. The copied ids returned here drive
        // swapAllDriveIds, so the copy references its own files instead of the original's.
        val newDriveMediaIds = driveService.copyFiles(oldDriveMediaIds)

        //replace the drive ids in the article content with the copied ones
        val driveIdCorrectedArticleContent =  swapAllDriveIds(oldArticleVersion.content, newDriveMediaIds)

        val newArticle = articleService.create(
            parentId = article.parentId,
            wiki = article.wikiId,
            title = oldArticleVersion.title,
            content = driveIdCorrectedArticleContent,
            textContent = oldArticleVersion.textContent,
            creator = authContext.user,
            position = position,
            draft = true
        )

        val draftVersion = articleService.getDraftArticleVersion(newArticle.id)
        return articleToDto(newArticle, draftVersion, draftVersion, null, authContext)
    }

    /**
     * withWriteCheck loads the article and checks write rights. The versions and the approver are
     * captured before deletion because the returned DTO describes the article as it was. If
     * neither version exists, the method fails before a deletion record is created.
     */
    @Transactional
    fun delete(
        articleId: ArticleId,
        authContext: AuthContext
    ): ArticleDto = withWriteCheck(authContext, articleId) { article ->
        val articleVersion = articleService.findLatestPublishedArticleVersion(articleId)
        val draftVersion = articleService.findDraftArticleVersion(articleId)

        if (articleVersion == null && draftVersion == null) {
            throw ArticleVersionNotFoundException()
        }

        val approver = approvalRequestService.getApprover(articleId)
        // The deletion record is created first, because its id is needed by articleService.delete.
        val deletionId = deletionService.create(articleId, authContext.user)
        articleService.delete(articleId, deletionId, authContext.user)

        // Prefers the published version for the response and falls back to the draft.
        if (articleVersion != null) {
            articleToDto(article, articleVersion, draftVersion, approver, authContext)
        } else if (draftVersion != null) {
            articleToDto(article, draftVersion, draftVersion, approver, authContext)
        } else {
            throw ArticleVersionNotFoundException()
        }
    }

    /**
     * After archiving, read returns the article; articleToDto fills the archive details from the
     * article's archiveId.
     */
    @Transactional
    fun archive(
        articleId: ArticleId,
        authContext: AuthContext
    ): ArticleDto = withWriteCheck(authContext, articleId) {
        articleService.archive(articleId, authContext.user)
        read(articleId, false, authContext)
    }

    /**
     * Mirrors archive. The follow-up read reflects the cleared archive state.
     */
    @Transactional
    fun unarchive(
        articleId: ArticleId,
        authContext: AuthContext
    ): ArticleDto = withWriteCheck(authContext, articleId) {
        articleService.unarchive(articleId)
        read(articleId, false, authContext)
    }

    /**
     * readHeadings works on a set of ids and returns a map. An article without an entry yields an
     * empty list rather than an error.
     */
    fun readHeadingsOfArticle(
        articleId: ArticleId,
        authContext: AuthContext
    ): List<ArticleHeadingDto> {
        val wikiId = articleService.read(articleId).wikiId

        authContext.checkReadWiki(wikiId)

        return articleService.readHeadings(setOf(articleId))[articleId]
            ?.map { with(ArticleHeadingDto) { it.toDto() } }
            ?: listOf()
    }

    /**
     * Requires write rights and passes through the Boolean result of articleService unchanged. The
     * token's age is later judged in the DTO using clock and maxEditingTokenDuration.
     */
    fun updateEditingToken(
        articleId: ArticleId,
        authContext: AuthContext
    ): Boolean = withWriteCheck(authContext, articleId) {
        articleService.updateEditingToken(it.id, authContext.user)
    }

    /**
     * Same rights and pass-through behaviour as updateEditingToken.
     */
    fun deleteEditingToken(
        articleId: ArticleId,
        authContext: AuthContext
    ): Boolean = withWriteCheck(authContext, articleId) {
        articleService.deleteEditingToken(it.id, authContext.user)
    }

    /**
     * Requires version-history rights. Unpublished versions are listed only for users who may
     * write the wiki. Approver and rejection state are looked up only when approval is on and this
     * page contains a draft. Example: with approval on but the draft on another page, approver
     * stays null and wasRejected false.
     */
    fun readArticleVersions(
        articleId: ArticleId,
        page: Int,
        pageSize: Int,
        authContext: AuthContext
    ): PageDto<ArticleVersionListItemDto> {
        val wikiId = articleService.read(articleId).wikiId

        authContext.checkReadArticleVersionHistory(wikiId)

        val wiki = wikiService.read(wikiId)

        val approvalProcessEnabled =
            approvalProcessProperties.isWikiApprovalProcessFeatureEnabled && wiki.approvalProcessEnabled
        val includeUnpublishedVersions = authorizationService.mayWriteWiki(wikiId, authContext.user)
        val versions = articleService.readVersionPage(
            articleId,
            includeUnpublishedVersions,
            page, pageSize
        )
        val hasDraft = versions.any { it.isDraft }
        val approver =
            if (approvalProcessEnabled && hasDraft) approvalRequestService.getApprover(articleId) else null
        val wasRejected =
            if (approvalProcessEnabled && hasDraft) approvalRequestService.wasRejected(articleId) else false
        // Modifiers and the approver are loaded in one batch. Example: versions by A, A and B with
        // approver C lead to readByIds({A, B, C}). A null approver is dropped by filterNotNull.
        val profiles =
            (versions.map { it.modifiedBy } + approver).filterNotNull().toSet()
        val profileMap =
            profileService.readByIds(profiles).mapValues { it.value.toDto() }

        return versions
            .map {
                it.toDto(
                    profileMap[it.modifiedBy], wasRejected, approver?.let { a -> profileMap[a] }
                )
            }
            .toPageDto()
    }

    /**
     * The requested version may be any version, not only the latest. A draft version needs write
     * rights, and any other version needs read rights. The current draft id and the approver are
     * included only for writers.
     */
    fun readArticleByVersionId(
        versionId: ArticleVersionId,
        authContext: AuthContext
    ): ArticleDto {
        val articleVersion = articleService.getArticleVersion(versionId)
        val article = articleService.read(articleVersion.articleId)

        if (articleVersion.isDraft) {
            authContext.checkWriteWiki(article.wikiId)
        } else {
            authContext.checkReadWiki(article.wikiId)
        }

        val draftVersion = articleService.findDraftArticleVersion(articleVersion.articleId)
        val isWriter = userInfoApplicationService.isWriter(article.wikiId, authContext.user)
        val approver = approvalRequestService.getApprover(articleVersion.articleId)

        return articleToDto(
            article,
            articleVersion,
            if (isWriter) draftVersion else null,
            if (isWriter) approver else null,
            authContext
        )
    }

    /**
     * A manager is always accepted as approver. A writer is accepted only when
     * wiki.writersMayApprove is set. Example: a writer on a wiki with writersMayApprove=false is
     * rejected. accept and reject apply this to the caller, so rights are checked again at
     * decision time.
     */
    private fun checkApprover(approver: ProfileId?, wiki: Wiki) {
        if (approver == null) {
            throw IllegalArgumentException("Approval process enabled, but no approver was specified")
        }

        val approverIsManager = userInfoApplicationService.isManager(wiki.id, approver)
        val approverIsWriter = userInfoApplicationService.isWriter(wiki.id, approver)
        val either_manager_or_authorized_writer =
            approverIsManager || (wiki.writersMayApprove && approverIsWriter)

        if (!either_manager_or_authorized_writer) {
            throw IllegalArgumentException("Person $approver does not have the nessesary permissions to approve")
        }
    }

    /**
     * Of the draft only its id is used. Archive details are null when the article is not archived
     * or when the archiving profile cannot be found. The translation step receives the optional
     * language and the tenant.
     */
    private fun articleToDto(
        article: Article,
        articleVersion: ArticleVersion,
        draftVersion: ArticleVersion?,
        approver: ProfileId?,
        authContext: AuthContext,
        translationLanguage: String? = null
    ): ArticleDto {
        val subscription = subscriptionService.readArticle(article.id, authContext.user)
        val userInfo = userInfoApplicationService.getUserInfo(article.wikiId, authContext)
        val archive = article.archiveId?.let {
            archiveService.findById(it).get().let { archived ->
                profileService.findById(archived.archivedBy)?.let { archivedBy ->
                    with(ArchiveDto) {
                        archived.toDto(
                            archivedBy
                        )
                    }
                }
            }
        }
        // Profiles are fetched in one batch. The editing user is included only for writers, so
        // non-writers get no editing-started-by profile. The modifiedBy profile is mandatory:
        // checkNotNull throws IllegalStateException when it is missing.
        val profileMap =
            profileService.readByIds(
                setOfNotNull(
                    if (userInfo.isWriter) article.editingStartedBy else null,
                    articleVersion.modifiedBy,
                    articleVersion.approvedBy,
                    approver
                )
            )
        val translatedArticleVersion =
            translationService.translate(
                articleVersion,
                translationLanguage,
                authContext.tenantId
            )

        return with(ArticleDto) {
            article.toDto(
                translatedArticleVersion,
                if (draftVersion != null) draftVersion.id else null,
                profileMap[approver]?.let { it.toDto() },
                clock,
                maxEditingTokenDuration,
                checkNotNull(profileMap[articleVersion.modifiedBy]?.let { profile -> profile.toDto() }),
                profileMap[articleVersion.approvedBy]?.let {
                    it.toDto()
                },
                archive,
                profileMap[article.editingStartedBy]?.let { it.toDto() },
                userInfo,
                subscription.subscriptionState
            )
        }
    }

    /**
     * Loads the article once, checks write rights on its wiki, then hands the loaded article to
     * block so callers do not read it again.
     */
    private fun <T> withWriteCheck(
        authContext: AuthContext,
        articleId: ArticleId,
        block: (Article) -> T
    ): T {
        val article = articleService.read(articleId)
        authContext.checkWriteWiki(article.wikiId)
        return block(article)
    }
}
