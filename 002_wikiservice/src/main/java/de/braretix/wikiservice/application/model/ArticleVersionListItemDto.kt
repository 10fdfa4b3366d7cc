/*
 * Converts a version list entry into its API form, copying the stored fields and adding reviewer
 * and editor details that the caller resolves separately.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.ArticleVersionListItem
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import io.swagger.v3.oas.annotations.media.Schema
import java.time.Instant

data class ArticleVersionListItemDto(
	val id: ArticleVersionId,
	val versionNumber: Int,
	val articleId: ArticleId,
	val title: String,
	val isDraft: Boolean,
	val wasRejected: Boolean,
	val approver: ProfileDto?,
	val createdAt: Instant,
	val updatedAt: Instant,
	@field:Schema(required = true)
	val updatedBy: ProfileDto?,
) {
	companion object {
		/**
		 * wasRejected, approver and updatedBy are not on the list item, so the caller must supply
		 * them; a null approver or updatedBy passes through unchanged.
		 */
		@Suppress("LongParameterList")
		fun ArticleVersionListItem.toDto(
			updatedBy: ProfileDto?,
			wasRejected: Boolean,
			approver: ProfileDto?,
		) = ArticleVersionListItemDto(
			id = id,
			versionNumber = versionNumber,
			articleId = articleId,
			title = title,
			isDraft = isDraft,
			wasRejected = wasRejected,
			approver = approver,
			createdAt = createdAt,
			updatedAt = updatedAt,
			updatedBy = updatedBy,
		)
	}
}
