/*
 * Spring application event that carries an approver and a draft version id, which is also the
 * event source.
 */
package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

data class ApprovalRequestDeletedEvent(
    val approver: ProfileId,
    val draftVersionId: ArticleVersionId
) : ApplicationEvent(draftVersionId)
