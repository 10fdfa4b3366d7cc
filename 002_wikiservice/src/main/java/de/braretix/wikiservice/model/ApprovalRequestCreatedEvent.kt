/*
 * Spring application event for a newly created approval request, sourced by its draft version id;
 * publishedVersionId is nullable.
 */
package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

data class ApprovalRequestCreatedEvent(
    val articleId: ArticleId,
    val tenantId: TenantId,
    val approver: ProfileId,
    val requester: ProfileId,
    val draftVersionId: ArticleVersionId,
    val draftTitle: String,
    val publishedVersionId: ArticleVersionId?,
) : ApplicationEvent(draftVersionId)
