package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.business.model.WikiPreview
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import java.time.Instant

data class WikiPreviewDto(
  override val id: WikiId,
  override val title: String,
  override val subscriptionState: SubscriptionState,
  override val updatedAt: Instant,
  override val translationMetaData: TranslationMetaData<PreviewDto<WikiId>>?
) : PreviewDto<WikiId> {
  /**
   * Wiki previews always report an empty ancestor list and are never archived.
   */
  override val ancestors = emptyList<AncestorDto>()
  override val archived = false
  companion object {
    fun WikiPreview.toDto(): WikiPreviewDto {
      return WikiPreviewDto(
        id = id,
        title = title,
        // The overview only knows whether the wiki is subscribed.
        subscriptionState = if (isSubscribed) SubscriptionState.FAVORITE else SubscriptionState.NONE,
        updatedAt = updatedAt,
        translationMetaData = translationMetaData?.let {
          // The source-language preview reuses this preview's subscription state and timestamp, and
          // gets null metadata so nesting stops at one level.
          TranslationMetaData(
            it.targetLanguage,
            it.sourceLanguage,
            it.sourceData?.let { wiki ->
              WikiPreviewDto(
                wiki.id,
                wiki.title,
                if (isSubscribed) SubscriptionState.FAVORITE else SubscriptionState.NONE,
                updatedAt,
                null
              )
            },
            it.errorCode
          )
        }
      )
    }

    // Same mapping as WikiPreview.toDto, except the subscription state comes from the caller rather
    // than the wiki.
    fun Wiki.toPreviewDto(subscriptionState: SubscriptionState): WikiPreviewDto {
      return WikiPreviewDto(
        id = id,
        title = title,
        subscriptionState = subscriptionState,
        updatedAt = updatedAt,
        translationMetaData = translationMetaData?.let {
          TranslationMetaData(
            it.targetLanguage,
            it.sourceLanguage,
            it.sourceData?.let { wiki ->
              WikiPreviewDto(
                wiki.id,
                wiki.title,
                subscriptionState,
                updatedAt,
                null
              )
            },
            it.errorCode
          )
        }
      )
    }
  }
}
