/*
 * Maps business Ancestor values (Wiki, Chapter and the business ChapterDto and WikiDto) to the API
 * AncestorDto. The id and title are copied directly. Translation metadata is rebuilt so that its
 * source data is also in API form.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Ancestor
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import io.swagger.v3.oas.annotations.media.Schema

/**
 * translationMetaData is nullable but marked required in the schema, so the property is documented
 * as present even when its value is null.
 */
data class AncestorDto(
  val id: ParentId,
  val title: String,
  @field:Schema(required = true)
  val translationMetaData: TranslationMetaData<AncestorDto>?
) {
  companion object {
    fun Ancestor.toDto() = AncestorDto(
        id,
        title,
        translationMetaData = getTranslationMetaData(),
    )

    /**
     * Wiki and Chapter copy their metadata field by field and convert sourceData with toDto. Null
     * metadata stays null. The when has no else branch, so a new Ancestor subtype will not compile
     * until it gets a branch here.
     */
    private fun Ancestor.getTranslationMetaData(): TranslationMetaData<AncestorDto>? = when (this) {
      is Wiki  ->
        translationMetaData?.let {
          TranslationMetaData(
              targetLanguage = it.targetLanguage,
              sourceLanguage = it.sourceLanguage,
              sourceData = it.sourceData?.toDto(),
              errorCode = it.errorCode
          )
        }
      is Chapter ->
        translationMetaData?.let {
          TranslationMetaData(
              targetLanguage = it.targetLanguage,
              sourceLanguage = it.sourceLanguage,
              sourceData = it.sourceData?.toDto(),
              errorCode = it.errorCode
          )
        }
      // The business DTOs carry no translation metadata.
      is de.braretix.wikiservice.business.model.ChapterDto, is de.braretix.wikiservice.business.model.WikiDto -> null
    }

  }
}
