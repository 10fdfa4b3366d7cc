/*
 * Maps the Article table to the business Article and back through companion extension functions.
 * The parent is stored as a raw UUID plus its IdType: it is split by parentId.type() on the way in
 * and rejoined by parentIdOf on the way out. Nullable UUID and Long columns become typed id
 * wrappers only when present.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.model.ArchiveId
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.util.parentIdOf
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID
import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes

@Entity
@Table(name = "Article")
class DbArticle(
    @Id var id: UUID,
    var wikiId: UUID,
    var parentId: UUID,
    @Enumerated(EnumType.STRING) var parentType: IdType,
    @JdbcTypeCode(SqlTypes.TIMESTAMP) var editingStartedAt: Instant? = null,
    var editingStartedBy: Long? = null,
    deletionId: UUID? = null,
    var archiveId: UUID? = null,
    var relativePosition: Int? = null,
) : DeletionFlagModel(deletionId) {
    companion object {
        /**
         * Throws IllegalStateException if createdAt or updatedAt, inherited from the superclass,
         * is still null.
         */
        fun DbArticle.toArticle() = Article(
            ArticleId(id),
            WikiId(wikiId),
            parentId = parentIdOf(this.parentId, parentType),
            editingStartedAt = editingStartedAt,
            editingStartedBy = editingStartedBy?.let { ProfileId(it) },
            deletionId = deletionId?.let { DeletionId(it) },
            relativePosition = relativePosition,
            archiveId = archiveId?.let { ArchiveId(it) },
            createdAt = checkNotNull(this.createdAt),
            updatedAt = checkNotNull(this.updatedAt),
        )

        /**
         * The non-extension forms get their own JVM names, since each would otherwise compile to
         * the same signature as its extension counterpart.
         */
        @JvmName("toArticleOf") fun toArticle(dbArticle: DbArticle) = dbArticle.toArticle()

        /**
         * Builds the entity from the raw values of the wrapped ids. Timestamps are set afterwards
         * because the constructor has no parameters for them.
         */
        fun Article.toDbArticle() =
            DbArticle(
                id.id, wikiId.id,
                parentId = parentId.id,
                parentType = parentId.type(),
                editingStartedAt = editingStartedAt,
                editingStartedBy = editingStartedBy?.id,
                deletionId = deletionId?.id,
                archiveId = archiveId?.id,
                relativePosition = relativePosition,
            ).also {
                it.createdAt = createdAt
                it.updatedAt = updatedAt
            }

        @JvmName("toDbArticleOf") fun toDbArticle(article: Article) = article.toDbArticle()
    }
}
