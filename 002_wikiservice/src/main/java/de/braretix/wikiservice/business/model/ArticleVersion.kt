/*
 * Stores one numbered version of an article, either a draft or approved, along with who changed
 * and approved it. It exposes the title, the ProseMirror JSON content and the plain text to the
 * translation framework, in annotation order.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.translation.Translatable
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.handler.ProseMirrorJsonTranslationHandler
import de.braretix.wikiservice.translation.model.TranslationMetaData

import java.time.Instant

data class ArticleVersion(
    val id: ArticleVersionId,
    val versionNumber: Int,
    val articleId: ArticleId,
    @TranslatableField(order = 1)
    val title: String,
    @TranslatableField(order = 2, handler = ProseMirrorJsonTranslationHandler::class)
    var content: String,
    @TranslatableField(order = 3)
    val textContent: String,
    val isDraft: Boolean,
    val modifiedBy: ProfileId,
    val approvedAt: Instant?,
    val approvedBy: ProfileId?,
    val createdAt: Instant,
    val updatedAt: Instant,
) : Translatable<ArticleVersion> {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy(); shallowCopy
     * therefore returns a version whose metadata is null.
     */
    override var translationMetaData: TranslationMetaData<ArticleVersion>? = null

    override fun translationId(): String {
        return id.toString()
    }

    override fun shallowCopy(): ArticleVersion {
        return copy()
    }
}
