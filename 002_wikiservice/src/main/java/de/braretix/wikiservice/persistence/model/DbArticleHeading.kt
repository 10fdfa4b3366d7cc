package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.ArticleHeading
import de.braretix.wikiservice.model.ArticleId

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table

import java.io.Serializable
import java.util.UUID

import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes

/**
 * One heading of an article's published content, in table "ArticleHeading". The heading id comes
 * from the content, so it is unique only within its article: the key is the pair of both.
 */
@Entity
@IdClass(DbArticleHeadingId::class)
@Table(name = "ArticleHeading")
class DbArticleHeading(
    @Id var id: UUID,
    @Id var articleId: UUID,
    @JdbcTypeCode(SqlTypes.LONGVARCHAR) var text: String,
    var sortOrder: Int,
) : AuditModel() {
    companion object {
        /**
         * Throws IllegalStateException if either audit timestamp is still null.
         */
        fun toArticleHeading(dbArticleHeading: DbArticleHeading) = ArticleHeading(
            id = dbArticleHeading.id,
            articleId = ArticleId(dbArticleHeading.articleId),
            text = dbArticleHeading.text,
            sortOrder = dbArticleHeading.sortOrder,
            createdAt = checkNotNull(dbArticleHeading.createdAt),
            updatedAt = checkNotNull(dbArticleHeading.updatedAt),
        )
    }
}

/**
 * Key of [DbArticleHeading].
 */
data class DbArticleHeadingId(
    var id: UUID? = null,
    var articleId: UUID? = null,
) : Serializable
