/*
 * Turns a stored article version into a preview for list views, taking the subscription state,
 * ancestors and archived flag from the caller because the version does not carry them. When the
 * version has translation metadata, the preview nests a one-level preview of the source article.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import java.time.Instant

data class ArticlePreviewDto(
	override val id: ArticleId,
	override val title: String,
    override val ancestors: List<AncestorDto>,
	override val subscriptionState: SubscriptionState,
	override val updatedAt: Instant,
	override val translationMetaData: TranslationMetaData<ArticlePreviewDto>?,
	override val archived: Boolean,
) : PreviewDto<ArticleId>
{
	companion object {
		fun ArticleVersion.toPreviewDto(
			subscriptionState: SubscriptionState,
			ancestors: List<AncestorDto>,
			archived: Boolean,
		): ArticlePreviewDto {
			return ArticlePreviewDto(
				id = articleId,
				title = title,
				ancestors = ancestors,
				subscriptionState = subscriptionState,
				updatedAt = updatedAt,
				translationMetaData = translationMetaData?.let {
					TranslationMetaData(
						targetLanguage = it.targetLanguage,
						sourceLanguage = it.sourceLanguage,
						sourceData = it.sourceData?.let { sourceArticleVersion ->
							ArticlePreviewDto(
								id = sourceArticleVersion.articleId,
								title = sourceArticleVersion.title,
								ancestors = ancestors.map { ancestor ->
									ancestor.translationMetaData?.sourceData ?: ancestor
								},
								subscriptionState = subscriptionState,
								updatedAt = updatedAt,
								translationMetaData = null,
								archived = archived,
							)
						},
						errorCode = it.errorCode,
					)
				},
				archived = archived,
			)
		}
	}
}
