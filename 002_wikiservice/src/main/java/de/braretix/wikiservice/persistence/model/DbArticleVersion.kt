/*
 * Maps a row of the ArticleVersion table to and from the business ArticleVersion model. Extension
 * functions in the companion object convert between raw UUID and Long columns and typed ids. The
 * audit timestamps travel through the AuditModel fields.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.hibernate.EmptyStringConverter
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ProfileId

import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.time.Instant
import java.util.UUID

import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes

/**
 * Corresponds to a row in table "ArticleVersion".
 */
@Entity
@Table(name = "ArticleVersion")
class DbArticleVersion(
    @Id
    var id: UUID,
    var versionNumber: Int,
    var articleId: UUID,
    var title: String,
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    var content: String,
    @Convert(converter = EmptyStringConverter::class)
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    var textContent: String,
    @Column(name = "is_draft")
    var draft: Boolean,
    /** Id of the profile that last modified this version */
    var modifiedBy: Long,
    @JdbcTypeCode(SqlTypes.TIMESTAMP)
    val approvedAt: Instant?,
    var approvedBy: Long?,
) : AuditModel() {
    companion object {
        /**
         * Wraps the stored ids in typed wrappers. checkNotNull throws IllegalStateException if
         * createdAt or updatedAt is still null, so call this only on an entity whose audit
         * timestamps are set.
         */
        fun DbArticleVersion.toArticleVersion(): ArticleVersion {
            return ArticleVersion(
                id = ArticleVersionId(id),
                versionNumber = versionNumber,
                articleId = ArticleId(articleId),
                title = title,
                content = content,
                textContent = textContent,
                isDraft = draft,
                modifiedBy = ProfileId(modifiedBy),
                approvedAt = approvedAt,
                approvedBy = approvedBy?.let { ProfileId(it) },
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
            )
        }

        /**
         * Reverse of toArticleVersion: unwraps typed ids back to column values, and a null
         * approvedBy stays null.
         */
        fun ArticleVersion.toDbArticleVersion(): DbArticleVersion {
            return DbArticleVersion(
                id = id.id,
                versionNumber = versionNumber,
                articleId = articleId.id,
                title = title,
                content = content,
                textContent = textContent,
                draft = isDraft,
                modifiedBy = modifiedBy.id,
                approvedAt = approvedAt,
                approvedBy = approvedBy?.id,
            ).also {
                // The audit timestamps are not constructor parameters, so they are copied onto the
                // new entity after construction; without this the entity would not carry the
                // model's timestamps.
                it.createdAt = this.createdAt
                it.updatedAt = this.updatedAt
            }
        }

        /**
         * Plain-parameter form for use as a function reference. The JvmName keeps its JVM
         * signature from clashing with the extension above, which compiles to the same parameter
         * list.
         */
        @JvmName("toArticleVersionOf") fun toArticleVersion(dbArticleVersion: DbArticleVersion) = dbArticleVersion.toArticleVersion()

        /**
         * Projection to the title and draft flag that keeps raw UUIDs, unlike toArticleVersion.
         */
        fun DbArticleVersion.toArticleTitleAndDraftStatus(): ArticleTitleAndDraftStatus {
            return ArticleTitleAndDraftStatus(
                articleId = articleId,
                articleVersionId = id,
                title = title,
                isDraft = draft,
            )
        }
    }
}
