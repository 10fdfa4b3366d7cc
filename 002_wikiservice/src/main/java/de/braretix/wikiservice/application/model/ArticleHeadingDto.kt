/*
 * Copies an article heading's id, owning article, text and sort order from the business model into
 * an application-layer value.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.ArticleHeading
import de.braretix.wikiservice.model.ArticleId
import java.util.UUID

data class ArticleHeadingDto(
    val id: UUID,
    val articleId: ArticleId,
    val text: String,
    val sortOrder: Int,
) {
    companion object {
        /**
         * Declared inside the companion, so callers outside this class import
         * ArticleHeadingDto.Companion.toDto to use it.
         */
        fun ArticleHeading.toDto() = ArticleHeadingDto(
            id = id,
            articleId = articleId,
            text = text,
            sortOrder = sortOrder,
        )
    }
}
