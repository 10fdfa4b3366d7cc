/*
 * Builds the preview of a chapter, optionally paired with a preview of its untranslated source.
 * The toPreviewDto extension copies the chapter's fields. When translation metadata is present, it
 * maps that metadata into a nested preview. The nested preview uses the source id and title, and
 * swaps each ancestor for that ancestor's source data, keeping the ancestor itself when it has no
 * metadata.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import de.braretix.wikiservice.translation.model.TranslationMetaData.Companion.map
import java.time.Instant

data class ChapterPreviewDto(
    override val id: ChapterId,
    override val title: String,
    override val ancestors: List<AncestorDto>,
    override val subscriptionState: SubscriptionState,
    override val updatedAt: Instant,
    override val translationMetaData: TranslationMetaData<ChapterPreviewDto>?,
) : PreviewDto<ChapterId> {
    /**
     * Constant false for every chapter preview, not taken from the chapter.
     */
    override val archived = false

    companion object {
        /**
         * The subscription state and updatedAt are reused unchanged for the nested source preview.
         */
        fun Chapter.toPreviewDto(
            subscriptionState: SubscriptionState,
            ancestors: List<AncestorDto>,
        ): ChapterPreviewDto = ChapterPreviewDto(
            id,
            title,
            ancestors,
            subscriptionState,
            updatedAt,
            // the untranslated source chapter is previewed together with the untranslated ancestors
            translationMetaData = translationMetaData?.map { sourceData ->
                val sourceAncestors = ancestors.map { ancestor ->
                    ancestor.translationMetaData?.sourceData
                        ?: ancestor
                }
                // Metadata is null here, so the nesting stops after one level.
                ChapterPreviewDto(
                    sourceData.id,
                    sourceData.title,
                    sourceAncestors,
                    subscriptionState,
                    updatedAt,
                    translationMetaData = null,
                )
            },
        )
    }
}
