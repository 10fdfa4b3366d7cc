/*
 * Turns article requests from the REST layer into calls on the business services and returns
 * article DTOs. Most operations follow the same path: load the article, check the caller's
 * permission against the article's wiki, do the work, then build the result with the private
 * toDto. toDto adds the subscription state, editor profiles and user info. Draft versions are only
 * shown to callers who may write the wiki, while published versions need only read permission.
 * update, move and delete run in one transaction each.
 */
package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater

import de.braretix.wikiservice.application.UserInfoApplicationService
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ArticleDto.Companion.toDto
import de.braretix.wikiservice.application.model.ArticleHeadingDto
import de.braretix.wikiservice.application.model.ArticleHeadingDto.Companion.toDto
import de.braretix.wikiservice.application.model.ProfileDto.Companion.toDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.ArticleVersionDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.ArticleVersionDto.Companion.toDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.AncestorService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.SubscriptionService
import de.braretix.wikiservice.business.exceptions.ArticleNotFoundException
import de.braretix.wikiservice.business.exceptions.ArticleVersionNotFoundException
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.ArticleVersion

import java.time.Clock

import org.springframework.beans.factory.annotation.Value
import org.springframework.data.domain.Page
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The explicit bean name keeps this bean apart from any other bean whose default name would be
 * articleApplicationService; maxEditingTokenDuration defaults to 28800 seconds (eight hours) when
 * the property is unset.
 */
@Service("ArticleApplicationServiceForNewRestEndpoint")
class ArticleApplicationService(
    private val articleService: ArticleService,
    private val ancestorService: AncestorService,
    private val profileService: ProfileService,
    private val userInfoApplicationService: UserInfoApplicationService,
    private val subscriptionService: SubscriptionService,
    private val deletionService: DeletionService,
    private val clock: Clock,
    @Value("\${service.maxArticleEditingTokenDurationSec:28800}")
    private val maxEditingTokenDuration: Long
) {
    /**
     * Returns the latest published version of the item, unless `preferDraft` is given and a draft version exists of the item.
     */
    fun read(
        articleId: ArticleId,
        preferDraft: Boolean,
        authContext: AuthContext
    ): ArticleDto {
        // The article is loaded first because its wikiId is needed for the permission check in
        // whichever branch is chosen.
        val article = articleService.read(articleId)
        val publishedArticleVersion = articleService.findLatestPublishedArticleVersion(articleId)
        val draftArticleVersion = articleService.findDraftArticleVersion(articleId)

        return when {
            // The draft wins when the caller asks for it or when nothing is published yet. For
            // example, draft plus published with preferDraft false takes the published branch, and
            // draft alone takes this branch even with preferDraft false.
            draftArticleVersion != null && (preferDraft || publishedArticleVersion == null) -> {
                // user is allowed to read the draft version if user is allowed to write
                authContext.checkWriteWiki(article.wikiId)
                // to display - the newest version and the editable draft version are the same
                toDto(article, draftArticleVersion, draftArticleVersion, authContext)
            }

            // The draft, if any, is still passed so the DTO can carry its id next to the published
            // content.
            publishedArticleVersion != null -> {
                authContext.checkReadWiki(article.wikiId)
                toDto(article, publishedArticleVersion, draftArticleVersion, authContext)
            }

            else -> throw ArticleNotFoundException(articleId)
        }
    }

    fun create(
        parentId: ParentId,
        title: String,
        content: String,
        textContent: String,
        isDraft: Boolean,
        authContext: AuthContext,
    ): ArticleDto {
        // Both the owning wiki and the next sibling position are derived from the parent, because
        // a new article has no wiki of its own yet.
        val wikiId: WikiId = ancestorService.getAncestorWikiId(parentId)
        val position = ancestorService.getNextPositionForParent(parentId)

        // Checked before anything is written, so a denied caller leaves no article behind.
        authContext.checkWriteWiki(wikiId)

        val article = articleService.create(
            parentId = parentId,
            wiki = wikiId,
            title = title,
            content = content,
            textContent = textContent,
            creator = authContext.user,
            position = position,
            draft = isDraft
        )
        // A draft is returned as both the shown and the editable version; a published creation
        // reports no draft id.
        return if (isDraft) {
            val draftVersion = articleService.getDraftArticleVersion(article.id)
            toDto(article, draftVersion, draftVersion, authContext)
        } else {
            val articleVersion = articleService.getLatestPublishedArticleVersion(article.id)
            toDto(article, articleVersion, null, authContext)
        }
    }

    @Transactional
    fun update(
        articleId: ArticleId,
        title: String,
        content: String,
        textContent: String,
        isDraft: Boolean,
        authContext: AuthContext
    ): ArticleDto {
        val article = articleService.read(articleId)
        authContext.checkWriteWiki(article.wikiId)

        // A draft update is saved as the draft, any other update is published.
        if (isDraft) {
            // Whether to save a draft or to publish is decided only by isDraft; the user is passed
            // along as the author of the change.
            articleService.saveDraft(article.id, title, content, textContent, authContext.user)
        } else {
            articleService.publish(article.id, title, content, textContent, authContext.user, true)
        }
        // Reloaded after the save so the version lookups below see the state just written.
        val updatedArticle = articleService.read(articleId)

        // When only a draft exists, this gives the draft, so an article that was never published
        // still has a version to show.
        val publishedOrDraftVersion = articleService.getLatestPublishedOrDraftArticleVersion(updatedArticle.id)
        val draftVersion = articleService.findDraftArticleVersion(updatedArticle.id)

        return toDto(article, publishedOrDraftVersion, draftVersion, authContext)
    }

    @Transactional
    fun move(
        articleId: ArticleId,
        toParent: ParentId,
        authContext: AuthContext
    ): ArticleDto {
        val article = articleService.read(articleId)
        val toWikiId: WikiId = ancestorService.getAncestorWikiId(toParent)
        // Both the source and the target wiki are passed, so a move across wikis is checked
        // against each of them.
        authContext.checkMoveWikiContent(article.wikiId, toWikiId)

        ancestorService.moveArticle(articleId, toParent, authContext.user)
        val updatedArticle = articleService.read(articleId)

        // The version is read after the move so the DTO reflects the article at its new parent.
        val articleVersion = articleService.getLatestPublishedArticleVersion(updatedArticle.id)
        val draftVersion = articleService.findDraftArticleVersion(articleVersion.articleId)
        return toDto(updatedArticle, articleVersion, draftVersion, authContext)
    }

    @Transactional
    fun delete(articleId: ArticleId, authContext: AuthContext): ArticleDto = articleId.withWriteCheck(authContext) { article ->
        val articleVersion = articleService.findLatestPublishedArticleVersion(articleId)
        // Versions are captured before deletion so the deleted article can still be described in
        // the response.
        val draftVersion = articleService.findDraftArticleVersion(articleId)

        // An article with neither a published nor a draft version is rejected before any deletion
        // record is created.
        if (articleVersion == null && draftVersion == null) {
            throw ArticleVersionNotFoundException()
        }

        // The deletion record is created first because its id is handed to the article deletion.
        val deletionId = deletionService.create(articleId, authContext.user)

        articleService.delete(articleId, deletionId, authContext.user)

        // Prefers the published version; a draft-only article is returned with its draft in both
        // slots, as in read.
        if (articleVersion != null) {
            toDto(article, articleVersion, draftVersion, authContext)
        } else if (draftVersion != null) {
            toDto(article, draftVersion, draftVersion, authContext)
        } else {
            // should never happen
            throw ArticleVersionNotFoundException()
        }
    }

    fun readHeadingsOfArticle(articleId: ArticleId, authContext: AuthContext): List<ArticleHeadingDto> {
        val wikiId = articleService.read(articleId).wikiId
        authContext.checkReadWiki(wikiId)

        // readHeadings works on a set and returns a map keyed by article id; a missing entry
        // yields an empty list rather than null.
        return articleService.readHeadings(setOf(articleId))[articleId]?.map { it.toDto() } ?: emptyList()
    }

    /**
     * The token call runs only after the write check in withWriteCheck, and its result is returned
     * unchanged.
     */
    fun updateEditingToken(articleId: ArticleId, authContext: AuthContext) = articleId.withWriteCheck(authContext) { article ->
        articleService.updateEditingToken(article.id, authContext.user)
    }

    fun deleteEditingToken(articleId: ArticleId, authContext: AuthContext) = articleId.withWriteCheck(authContext) { article ->
        articleService.deleteEditingToken(article.id, authContext.user)
    }

    fun readArticleVersions(
        articleId: ArticleId,
        page: Int,
        pageSize: Int,
        authContext: AuthContext,
    ): Page<ArticleVersionDto> {
        // The history check takes a set of wiki ids, so the single article's wiki is wrapped in
        // one.
        val wikiIds = articleService.readByIds(setOf(articleId)).values.map { it.wikiId }.toSet()
        authContext.checkReadArticleVersionHistory(wikiIds)

        val versions = articleService.readVersionPage(articleId, false, page, pageSize)

        // Distinct modifier ids let all needed profiles load in one call; a version whose profile
        // is missing gets null passed to its toDto.
        val profileIds = versions.map { it.modifiedBy }.toSet()
        val profiles = profileService.readByIds(profileIds).mapValues { it.value.toDto() }
        return versions.map { it.toDto(profiles[it.modifiedBy]) }
    }

    fun readArticleByVersionId(
        versionId: ArticleVersionId,
        authContext: AuthContext
    ): ArticleDto {
        val articleVersion = articleService.getArticleVersion(versionId)

        val article = articleService.read(articleVersion.articleId)
        // Same rule as read: a draft version needs write permission, a published one only read
        // permission.
        if (articleVersion.isDraft) {
            authContext.checkWriteWiki(article.wikiId)
        } else {
            authContext.checkReadWiki(article.wikiId)
        }

        val draftVersion = articleService.findDraftArticleVersion(articleVersion.articleId)

        return toDto(article, articleVersion, draftVersion, authContext)
    }

    private fun toDto(
        article: Article,
        articleVersion: ArticleVersion,
        draftVersion: ArticleVersion?,
        authContext: AuthContext
    ): ArticleDto {
        // Both the current editor and the version's modifier are fetched in one lookup;
        // setOfNotNull drops the editor when nobody is editing.
        val subscription = subscriptionService.readArticle(article.id, authContext.user)
        val profiles = profileService.readByIds(setOfNotNull(article.editingStartedBy, articleVersion.modifiedBy))

        // Approval fields are always null here. checkNotNull throws IllegalStateException if the
        // modifier's profile is absent, while a missing editor profile simply yields null.
        return article.toDto(
            version = articleVersion,
            draftVersionId = draftVersion?.id,
            approver = null,
            clock = clock,
            maxEditingTokenDuration = maxEditingTokenDuration,
            updatedBy = checkNotNull(profiles[articleVersion.modifiedBy]).toDto(),
            approvedBy = null,
            editingStartedBy = profiles[article.editingStartedBy]?.toDto(),
            userInfo = userInfoApplicationService.getUserInfo(article.wikiId, authContext),
            subscriptionState = subscription.subscriptionState
        )
    }

    /**
     * Loads the article, checks write permission on its wiki, then hands the loaded article to the
     * block so callers need not read it again.
     */
    private fun <T> ArticleId.withWriteCheck(authContext: AuthContext, block: (Article) -> T): T {
        val article = articleService.read(this)

        authContext.checkWriteWiki(article.wikiId)

        return block(article)
    }
}
