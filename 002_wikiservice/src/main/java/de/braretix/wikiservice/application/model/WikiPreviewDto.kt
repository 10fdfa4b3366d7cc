package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.business.model.WikiPreview
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import java.time.Instant

data class WikiPreviewDto(
  override val id: WikiId,
  override val title: String,
  override val isSubscribed: Boolean,
  override val updatedAt: Instant,
  override val translationMetaData: TranslationMetaData<PreviewDto<WikiId>>?
) : PreviewDto<WikiId>() {
  /**
   * Wiki previews always report an empty ancestor list.
   */
  override val ancestors = emptyList<AncestorDto>()
  companion object {
    fun WikiPreview.toDto(): WikiPreviewDto {
      return WikiPreviewDto(
        id = id,
        title = title,
        isSubscribed = isSubscribed,
        updatedAt = updatedAt,
        translationMetaData = translationMetaData?.let {
          // The source-language preview reuses this preview's subscription flag and timestamp, and
          // gets null metadata so nesting stops at one level.
          TranslationMetaData(
            it.targetLanguage,
            it.sourceLanguage,
            it.sourceData?.let { wiki ->
              WikiPreviewDto(
                wiki.id,
                wiki.title,
                isSubscribed,
                updatedAt,
                null
              )
            },
            it.errorCode
          )
        }
      )
    }

    // Same mapping as WikiPreview.toDto, except the subscription flag comes from the caller rather
    // than the wiki.
    fun Wiki.toPreviewDto(subscribed: Boolean): WikiPreviewDto {
      return WikiPreviewDto(
        id = id,
        title = title,
        isSubscribed = subscribed,
        updatedAt = updatedAt,
        translationMetaData = translationMetaData?.let {
          TranslationMetaData(
            it.targetLanguage,
            it.sourceLanguage,
            it.sourceData?.let { wiki ->
              WikiPreviewDto(
                wiki.id,
                wiki.title,
                subscribed,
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
