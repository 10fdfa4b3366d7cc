/*
 * Models an article as an entry in a wiki's table of contents. It is built from an Article plus a
 * version-specific title, draft state and nesting level that the caller supplies. Translation is
 * keyed by the latest version id, and shallow copies drop any attached translation metadata.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.model.TranslationMetaData

data class TableOfContentsArticle(
        override val id: ArticleId,

        override val wikiId: WikiId,

        override val parentId: ParentId,

        val lastestArticleVersionId: ArticleVersionId,

        @TranslatableField
        override val title: String,

        override val relativePosition: Int,

        override val level: Int,

        override val draft: Boolean,

        val archived: Boolean,

        override var translationMetaData: TranslationMetaData<out TableOfContentsElement>? = null
) : TableOfContentsElement {
    /**
     * Uses the version id rather than the article id, so a translation is tied to one specific
     * version of the article.
     */
    override fun translationId(): String {
        return lastestArticleVersionId.toString()
    }

    // the copy does not carry over the translation meta data
    override fun shallowCopy(): TableOfContentsArticle {
        return this.copy(translationMetaData = null)
    }

    companion object {
        fun Article.toTableOfContentsArticle(
                lastestArticleVersionId: ArticleVersionId,
                title: String,
                isDraft: Boolean,
                level: Int
        ): TableOfContentsArticle {
            // relativePosition may be null on the Article but is required here, so an unpositioned
            // article throws IllegalStateException with the given message. archived is true
            // exactly when the article has an archiveId.
            return TableOfContentsArticle(
                    id = this.id,
                    wikiId = this.wikiId,
                    parentId = this.parentId,
                    lastestArticleVersionId = lastestArticleVersionId,
                    title = title,
                    relativePosition = checkNotNull(this.relativePosition) { "RelativePosition must not be null" },
                    level = level,
                    draft = isDraft,
                    archived = this.archiveId != null,
            )
        }
    }
}
