/*
 * Serves the wiki REST endpoints by checking access on the AuthContext, loading data through the
 * business services and assembling DTOs. Reading adds the last editor's profile, the caller's
 * subscription and the caller's manage right to the wiki. Listing maps a page of previews to DTOs.
 * Creation stores the wiki and grants the creator permissions in one transaction. Counting gathers
 * chapter, article and archived article totals for one wiki.
 */
package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater

import de.braretix.wikiservice.application.PermissionApplicationService
import de.braretix.wikiservice.application.model.ContentCountDto
import de.braretix.wikiservice.application.model.CreateOrUpdateWikiDto
import de.braretix.wikiservice.application.model.ProfileDto.Companion.toDto
import de.braretix.wikiservice.application.model.WikiPreviewDto
import de.braretix.wikiservice.application.model.WikiPreviewDto.Companion.toDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.WikiDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.WikiDto.Companion.toDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.ChapterService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.SubscriptionService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.DbWikiOverview
import org.springframework.data.domain.Page
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service("WikiApplicationServiceForNewRestEndpoint")
class WikiApplicationService(
    private val wikiService: WikiService,
    private val chapterService: ChapterService,
    private val articleService: ArticleService,
    private val profileService: ProfileService,
    private val permissionApplicationService: PermissionApplicationService,
    private val subscriptionService: SubscriptionService,
    private val authorizationService: AuthorizationService
) {

    fun read(wikiId: WikiId, authContext: AuthContext): WikiDto {
        authContext.checkReadWiki(wikiId)

        val wiki = wikiService.read(wikiId)

        // This is a batch lookup with a single id, and the !! throws NullPointerException when no
        // profile comes back for modifiedBy, so reading a wiki whose editor has no profile fails.
        val mostRecentEditor = profileService.readByIds(setOf(wiki.modifiedBy)).get(wiki.modifiedBy)!!
        val profileWithoutEmail = mostRecentEditor.toDto()

        val subscription = subscriptionService.readWiki(wikiId, authContext.user)
        // The result map is indexed by wiki.id rather than the requested wikiId, and a missing
        // entry counts as not manageable.
        val isManageable =
            authorizationService.mayManageWikis(setOf(wikiId), authContext.user)[wiki.id] ?: false

        // Any subscription state other than NONE is reported as subscribed.
        return wiki.toDto(
            editor = profileWithoutEmail,
            isManager = isManageable,
            isSubscribed = subscription.subscriptionState != SubscriptionState.NONE,
        )
    }

    /**
     * Page.map converts each preview while keeping the paging metadata; page, size and sort pass
     * straight to the business layer together with the caller's tenant.
     */
    fun getWikiList(
        page: Int,
        pageSize: Int,
        sortKey: DbWikiOverview.Companion.Sort,
        sortDirection: DbWikiOverview.Companion.Direction,
        authContext: AuthContext
    ): Page<WikiPreviewDto> =
        wikiService
            .getPreviewPage(
                authContext.user,
                page,
                pageSize,
                sortKey,
                sortDirection,
                authContext.tenantId,
                null,
            )
            .map { preview -> preview.toDto() }

    /**
     * One transaction covers both the insert and the permission grant, so a runtime exception from
     * setPermissionsForWikiCreation also rolls back the new wiki.
     */
    @Transactional
    fun create(input: CreateOrUpdateWikiDto, authContext: AuthContext): WikiDto {
        authContext.checkCreateWiki()

        // This is the same single-id lookup as in read; if the caller has no profile, the !!
        // throws before wikiService.create is reached.
        val createdBy =
            profileService
                .readByIds(setOf(authContext.user))
                .get(authContext.user)!!
        val profileWithoutEmail = createdBy.toDto()

        // The creator is reported as both manager and subscriber without asking the authorization
        // or subscription services.
        return wikiService.create(
                    title = input.title,
                    description = input.description,
                    coverImageDocumentId = input.coverImageDocumentId,
                    creator = authContext.user,
                    tenantId = authContext.tenantId
                )
            .toDto(
                editor = profileWithoutEmail,
                isManager = true,
                isSubscribed = true,
            ).apply {
                // apply runs once the DTO exists, so its id can be used for the grant; the DTO
                // itself is returned unchanged.
                permissionApplicationService.setPermissionsForWikiCreation(
                    wikiId = this.id,
                    granteeId = authContext.user.toGranteeId(),
                    authContext = authContext
                )
            }
    }

    fun getContentCount(wikiId: WikiId, authContext: AuthContext): ContentCountDto {
        authContext.checkReadWiki(wikiId)
        // Each count is a batch query for one wiki, and an absent entry, such as a wiki with no
        // chapters, yields 0 before widening to Long.
        val chapterCount = chapterService.countByWikiIds(setOf(wikiId))[wikiId] ?: 0
        val articleCount = articleService.countByWikiIds(setOf(wikiId))[wikiId] ?: 0
        val archivedArticleCount = articleService.countArchivedByWikiIds(setOf(wikiId))[wikiId] ?: 0
        return ContentCountDto(
            chapterCount = chapterCount.toLong(),
            articleCount = articleCount.toLong(),
            archivedArticleCount = archivedArticleCount.toLong(),
        )
    }
}
