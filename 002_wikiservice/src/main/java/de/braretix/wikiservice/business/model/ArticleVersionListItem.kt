/*
 * Converts a persistence-layer article version row into the business model, wrapping each raw id
 * in its typed id class and requiring both timestamps to be present.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.model.DbArticleVersionListItem

import java.time.Instant

data class ArticleVersionListItem(

        val id: ArticleVersionId,

        val versionNumber: Int,

        val articleId: ArticleId,

        val title: String,

        val isDraft: Boolean,

        val modifiedBy: ProfileId,

        val createdAt: Instant,

        val updatedAt: Instant
) {
    companion object {
        fun DbArticleVersionListItem.toArticleVersionListItem(): ArticleVersionListItem {

            // The row's draft flag becomes isDraft. If createdAt or updatedAt is null,
            // checkNotNull throws IllegalStateException, so only rows that already carry
            // timestamps can be converted.
            return ArticleVersionListItem(
                    id = ArticleVersionId(this.id),
                    versionNumber = this.versionNumber,
                    articleId = ArticleId(this.articleId),
                    title = this.title,
                    isDraft = this.draft,
                    modifiedBy = ProfileId(this.modifiedBy),
                    createdAt = checkNotNull(this.createdAt),
                    updatedAt = checkNotNull(this.updatedAt)
            )
        }
    }
}
