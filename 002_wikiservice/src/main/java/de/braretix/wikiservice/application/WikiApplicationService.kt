/*
 * Serves the wiki use cases by checking permissions through AuthContext, delegating to the
 * business services and turning the resulting Wiki models into DTOs. Read, update and
 * approval-settings updates all end in wikiToDto, which adds the last editor's profile, the
 * caller's subscription and manager and writer flags. The list endpoint can also carry translation
 * metadata next to the translated page. Create and delete run in one transaction, so their several
 * service calls commit or roll back together.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.ContentCountDto
import de.braretix.wikiservice.application.model.CreateOrUpdateWikiDto
import de.braretix.wikiservice.application.model.ProfileDto.Companion.toDto
import de.braretix.wikiservice.application.model.TranslatablePageDto
import de.braretix.wikiservice.application.model.TranslatablePageDto.Companion.toTranslatablePageDto
import de.braretix.wikiservice.application.model.UpdateApprovalProcessSettingsDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.application.model.WikiDto.Companion.toDto
import de.braretix.wikiservice.application.model.WikiMoveTargetDto
import de.braretix.wikiservice.application.model.WikiMoveTargetDto.Companion.toDto
import de.braretix.wikiservice.application.model.WikiPreviewDto
import de.braretix.wikiservice.application.model.WikiPreviewDto.Companion.toDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.ChapterService
import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.SubscriptionService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.config.WikiApprovalProcessProperties
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.DbWikiOverview.Companion.Direction
import de.braretix.wikiservice.persistence.model.DbWikiOverview.Companion.Sort
import de.braretix.wikiservice.translation.TranslationService
import de.braretix.wikiservice.translation.model.TranslationMetaData
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class WikiApplicationService(
  private val wikiService: WikiService,
  private val chapterService: ChapterService,
  private val articleService: ArticleService,
  private val profileService: ProfileService,
  private val permissionApplicationService: PermissionApplicationService,
  private val subscriptionService: SubscriptionService,
  private val authorizationService: AuthorizationService,
  private val translationService: TranslationService,
  private val deletionService: DeletionService,
  private val wikiApprovalProcessProperties: WikiApprovalProcessProperties
) {

  /**
   * Permission is checked before anything is loaded; a null translationLanguage is passed straight
   * on to the translation service.
   */
  fun read(wikiId: WikiId, translationLanguage: String?, authContext: AuthContext): WikiDto {
    authContext.checkReadWiki(wikiId)
    val wiki = translationService.translate(
      translatable = wikiService.read(wikiId),
      targetLanguage = translationLanguage,
      tenantId = authContext.tenantId
    )
    return wikiToDto(wiki, authContext)
  }

  fun getWikiList(
    page: Int,
    pageSize: Int,
    sortKey: Sort,
    sortDirection: Direction,
    translationLanguage: String?,
    authContext: AuthContext
  ): TranslatablePageDto<WikiPreviewDto> {
    // Paging, sorting and translation are all done by the business service; this method only
    // reshapes the page.
    val result = wikiService.getPreviewPage(
      userId = authContext.user,
      page = page,
      pageSize = pageSize,
      sortKey = sortKey,
      sortDirection = sortDirection,
      tenantId = authContext.tenantId,
      translationLanguage = translationLanguage
    )
    // An empty page returns early, so no translation metadata is built for it even when a language
    // was requested.
    if (result.isEmpty) {
      return TranslatablePageDto.empty()
    }
    // The error code comes from the first preview that has one, so one failed preview marks the
    // whole page. For source data, each preview's untranslated data is used where present, and the
    // preview itself where not.
    val translationMetaData = if (translationLanguage != null) {
      TranslationMetaData(
        translationLanguage,
        sourceLanguage = null,
        errorCode = result.find { it.translationMetaData?.errorCode != null }
          ?.translationMetaData?.errorCode,
        sourceData = result.toTranslatablePageDto(null) { wikiPreview ->
          wikiPreview.translationMetaData?.sourceData?.let { it.toDto() }
            ?: wikiPreview.toDto()
        }
      )
    } else {
      null
    }
    // The main page always holds the previews as returned, which are the translated ones when a
    // language was given.
    return result.toTranslatablePageDto(translationMetaData) { wikiPreview ->
      wikiPreview.toDto()
    }
  }

  /**
   * No permission check happens here; the user and tenant are passed so the business service can
   * filter the targets.
   */
  fun getWikiMoveTargetList(query: String, authContext: AuthContext): List<WikiMoveTargetDto> {
    return wikiService.getWikiMoveTargets(authContext.user, query, authContext.tenantId).map {
      it.toDto()
    }
  }

  /**
   * Creates a new wiki.
   */
  @Transactional
  fun create(input: CreateOrUpdateWikiDto, authContext: AuthContext): WikiDto {
    authContext.checkCreateWiki()

    // The creator's profile is loaded first because it is used as the editor in the returned DTO.
    val profile = profileService.getById(authContext.user).toDto()

    val wiki = wikiService.create(
      input.title,
      input.description,
      input.coverImageDocumentId,
      authContext.user,
      authContext.tenantId
    )
    // Instead of querying permissions, the creator is marked as both manager and writer and
    // subscribed as a favourite with notifications.
    val dto = wiki.toDto(profile, true, true, SubscriptionState.FAVORITE_WITH_NOTIFICATIONS)

    // Creation permissions are granted only when the creator is a member of the tenant; otherwise
    // the wiki is created without them.
    if (authorizationService.isMemberOfTenant(profile.profileId, authContext.tenantId)) {
      permissionApplicationService.setPermissionsForWikiCreation(dto.id, authContext.user.toGranteeId(), authContext)
    }

    return dto
  }

  fun getContentCount(wikiId: WikiId, authContext: AuthContext): ContentCountDto {
    authContext.checkReadWiki(wikiId)

    // Each count service answers for a set of ids and returns a map; a wiki with no entry counts
    // as 0.
    val chapterCount = chapterService.countByWikiIds(setOf(wikiId))[wikiId] ?: 0
    val articleCount = articleService.countByWikiIds(setOf(wikiId))[wikiId] ?: 0
    val archivedArticleCount = articleService.countArchivedByWikiIds(setOf(wikiId))[wikiId] ?: 0
    return ContentCountDto(chapterCount.toLong(), articleCount.toLong(), archivedArticleCount.toLong())
  }

  /**
   * Updates wiki's data.
   */
  fun update(
    wikiId: WikiId,
    updateWikiDto: CreateOrUpdateWikiDto,
    authContext: AuthContext
  ): WikiDto {
    authContext.checkWriteWiki(wikiId)
    val updatedWiki =
      wikiService.update(
        wikiId,
        updateWikiDto.title,
        updateWikiDto.description,
        updateWikiDto.coverImageDocumentId,
        authContext.user
      )
    return wikiToDto(updatedWiki, authContext)
  }

  /**
   * Updates wiki's approval process settings.
   */
  fun updateApprovalProcessSettings(
    wikiId: WikiId,
    updatedSettings: UpdateApprovalProcessSettingsDto,
    authContext: AuthContext
  ): WikiDto {
    // check throws IllegalStateException while the feature is disabled, and this runs before the
    // permission check.
    check(wikiApprovalProcessProperties.isWikiApprovalProcessFeatureEnabled) { "Feature is not enabled" }
    authContext.checkManageWiki(wikiId)
    val updatedWiki =
      wikiService.updateApprovalProcessSettings(
        wikiId,
        updatedSettings.approvalProcessEnabled,
        updatedSettings.writersMayApprove,
        authContext.user
      )
    return wikiToDto(updatedWiki, authContext)
  }

  @Transactional
  fun delete(wikiId: WikiId, authContext: AuthContext): WikiDto {
    authContext.checkManageWiki(wikiId)
    // The wiki is read before deletion so the returned DTO shows its last state; passing null
    // skips translation, and read checks read permission again.
    val wikiDto = read(wikiId, null, authContext)
    // A deletion record is created first so that its id can be handed to the wiki deletion.
    val deletionId = deletionService.create(wikiId, authContext.user)
    wikiService.delete(wikiId, deletionId)
    return wikiDto
  }

  /**
   * Called after every read or update, so each returned DTO reflects the current caller's rights
   * and subscription.
   */
  private fun wikiToDto(wiki: Wiki, authContext: AuthContext): WikiDto {
    val editor = profileService.getById(wiki.modifiedBy).toDto()
    val subscription = subscriptionService.readWiki(wiki.id, authContext.user)
    val isManager = authorizationService.mayManageWiki(wiki.id, authContext.user)
    // A manager counts as a writer, so the write lookup only runs for non-managers.
    val isWriter = isManager || authorizationService.mayWriteWiki(wiki.id, authContext.user)
    return wiki.toDto(editor, isManager, isWriter, subscription.subscriptionState)
  }
}
