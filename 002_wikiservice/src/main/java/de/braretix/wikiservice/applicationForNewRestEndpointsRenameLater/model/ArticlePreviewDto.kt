/*
 * Turns a stored article version into a lightweight preview by combining its id, title and update
 * time with the subscription flag and ancestor list that the caller supplies.
 */
package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.persistence.model.ArticleVersion
import java.time.Instant

data class ArticlePreviewDto(
    override val id: ArticleId,
    override val title: String,
    override val ancestors: List<AncestorDto>,
    override val isSubscribed: Boolean,
    override val updatedAt: Instant,
) : PreviewDto<ArticleId>() {
    companion object {
        /**
         * Returns null instead of a preview when the version has no updatedAt, because the preview
         * needs a non-null timestamp.
         */
        fun ArticleVersion.toPreviewDto(
            isSubscribed: Boolean,
            ancestors: List<AncestorDto>,
        ): ArticlePreviewDto? =
            updatedAt?.let {
                ArticlePreviewDto(
                    articleId,
                    title,
                    ancestors,
                    isSubscribed,
                    it,
                )
            }
    }
}
