/*
 * Builds the API view of an article from the article and one of its versions. Article-wide fields
 * (id, wiki, parent, creation time) come from the article, and per-version fields (title, content,
 * version number, approval time) come from the version. The public toDto works out edit-token
 * expiry once and hands every value to the private fromVersion builder. If the version has
 * translation metadata with source data, the source version is built through fromVersion too. That
 * nested DTO shares the article fields and user data but has no translation metadata of its own.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.Article.Companion.isEditTokenExpired
import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.model.TranslationMetaData

import io.swagger.v3.oas.annotations.media.Schema

import java.time.Clock
import java.time.Instant

/**
 * Nullable fields marked with Schema(required = true) are always present in the JSON schema, even
 * when their value is null. updatedAt is taken from the version's createdAt, not from the article.
 */
data class ArticleDto(
    val id: ArticleId,
    val articleVersionId: ArticleVersionId,
    val versionNumber: Int,
    @field:Schema(required = true)
    val draftVersionId: ArticleVersionId?,
    val approver: ProfileDto?,
    val wikiId: WikiId,
    val parentId: ParentId,
    val title: String,
    val content: String,
    val textContent: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val updatedBy: ProfileDto,
    val approvedAt: Instant?,
    val approvedBy: ProfileDto?,

    @field:Schema(required = true)
    val editingStartedAt: Instant?,

    @field:Schema(required = true)
    val editingStartedBy: ProfileDto?,

    val userInfo: UserInfoDto,
    val subscriptionState: SubscriptionState,
    val archive: ArchiveDto? = null,

    @field:Schema(required = true)
    val translationMetaData: TranslationMetaData<ArticleDto>?
) {
  companion object {
    /**
     * Throws IllegalStateException when the version, or a translation source version, has a null
     * createdAt, because fromVersion calls checkNotNull on it.
     */
    fun Article.toDto(
        version: ArticleVersion,
        draftVersionId: ArticleVersionId?,
        approver: ProfileDto?,
        clock: Clock,
        maxEditingTokenDuration: Long,
        updatedBy: ProfileDto,
        approvedBy: ProfileDto?,
        archive: ArchiveDto? = null,
        editingStartedBy: ProfileDto?,
        userInfo: UserInfoDto,
        subscriptionState: SubscriptionState,
    ): ArticleDto {
      // Computed once so that the main DTO and any nested source DTO agree on whether editing is
      // still active.
      val editTokenExpired = this.isEditTokenExpired(clock, maxEditingTokenDuration)
      // This local shadows the article's own editingStartedAt. editingStartedBy is cleared in
      // fromVersion using the same flag, so the start time and the editor are always dropped
      // together.
      val editingStartedAt = if (editTokenExpired) null else editingStartedAt
      // the translation's source version is mapped to a dto of its own
      val translationMetaData = version.translationMetaData?.let { translationMetaData ->
        TranslationMetaData(
            translationMetaData.targetLanguage,
            translationMetaData.sourceLanguage,
            translationMetaData.sourceData?.let { sourceVersion ->
              fromVersion(
                  this,
                  draftVersionId,
                  approver,
                  updatedBy,
                  approvedBy,
                  editingStartedAt,
                  editTokenExpired,
                  editingStartedBy,
                  userInfo,
                  subscriptionState,
                  archive,
                  sourceVersion,
              )
            },
            translationMetaData.errorCode)
      }

      // Only this top-level DTO receives the translation metadata built above.
      return fromVersion(
          this,
          draftVersionId,
          approver,
          updatedBy,
          approvedBy,
          editingStartedAt,
          editTokenExpired,
          editingStartedBy,
          userInfo,
          subscriptionState,
          archive,
          version,
          translationMetaData)
    }

    /**
     * translationMetaData defaults to null. The source-version call relies on this, so translation
     * nesting goes only one level deep.
     */
    private fun fromVersion(
        article: Article,
        draftVersionId: ArticleVersionId?,
        approver: ProfileDto?,
        updatedBy: ProfileDto,
        approvedBy: ProfileDto?,
        editingStartedAt: Instant?,
        editTokenExpired: Boolean,
        editingStartedBy: ProfileDto?,
        userInfo: UserInfoDto,
        subscriptionState: SubscriptionState,
        archive: ArchiveDto?,
        version: ArticleVersion,
        translationMetaData: TranslationMetaData<ArticleDto>? = null,
    ) =
        ArticleDto(
            article.id,
            version.id,
            version.versionNumber,
            draftVersionId,
            approver,
            article.wikiId,
            article.parentId,
            version.title,
            version.content,
            version.textContent,
            article.createdAt,
            checkNotNull(version.createdAt),
            updatedBy,
            version.approvedAt,
            approvedBy,
            editingStartedAt,
            if (editTokenExpired) null else editingStartedBy,
            userInfo,
            subscriptionState,
            archive,
            translationMetaData)
  }
}
