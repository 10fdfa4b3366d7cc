/*
 * Spring application event for an accepted approval request, with the draft version id as its
 * source; the previous published version id may be null.
 */
package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

data class ApprovalRequestAcceptedEvent(
    val articleId: ArticleId,
    val tenantId: TenantId,
    val approver: ProfileId,
    val requester: ProfileId,
    val title: String,
    val draftVersionId: ArticleVersionId,
    val publishedVersionId: ArticleVersionId,
    val previousPublishedVersionId: ArticleVersionId?,
) : ApplicationEvent(draftVersionId)
