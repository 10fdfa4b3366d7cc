/*
 * Stores approval requests per article in ApprovalRequestRepository and announces each change as
 * an application event. create stores a request, reject flags it while keeping the row, and accept
 * and delete remove it. In each of these four transactional methods, publishing is handed to
 * transactionUtils.afterCommit as a callback before the repository write. getApprover and
 * wasRejected read the same stored request to tell whether it is pending, rejected or absent.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.ApprovalRequestAcceptedEvent
import de.braretix.wikiservice.model.ApprovalRequestCreatedEvent
import de.braretix.wikiservice.model.ApprovalRequestDeletedEvent
import de.braretix.wikiservice.model.ApprovalRequestRejectedEvent
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.persistence.ApprovalRequestRepository
import de.braretix.wikiservice.persistence.model.DbApprovalRequest
import de.braretix.wikiservice.util.TransactionUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.UUID

@Service
class ApprovalRequestService(
        private val approvalRequestRepository: ApprovalRequestRepository,
        private val transactionUtils: TransactionUtils,
        private val applicationEventPublisher: ApplicationEventPublisher
) {

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(ApprovalRequestService::class.java)
    }

    @Transactional
    fun create(
        articleId: ArticleId,
        tenantId: TenantId,
        requester: ProfileId,
        approver: ProfileId,
        draftVersionId: ArticleVersionId,
        draftTitle: String,
        publishedVersionId: ArticleVersionId?
    ) {
        // If the repository reports a request for the article, the method logs and returns without
        // saving or publishing. The caller gets no exception and no second request is stored.
        if (approvalRequestRepository.existsByArticleId(articleId.id)) {
            LOG.error("There is already a pending approval request for article $articleId.")
            return
        }

        // The event is built from the caller's arguments, not from the saved row.
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                ApprovalRequestCreatedEvent(
                    articleId,
                    tenantId,
                    approver,
                    requester,
                    draftVersionId,
                    draftTitle,
                    publishedVersionId
                )
            )
        }

        // Each request gets a fresh random UUID as its key. This service never uses that key and
        // always finds requests by article id.
        approvalRequestRepository.save(
            DbApprovalRequest(
                UUID.randomUUID(), articleId.id, draftVersionId.id, requester.id, approver.id, false
            )
        )
    }

    @Transactional
    fun delete(articleId: ArticleId) {
        // Unlike accept and reject, this lookup does not exclude rejected requests, so a rejected
        // request is removed here too. When no request exists, nothing is published or deleted.
        val approvalRequest = approvalRequestRepository.findByArticleId(articleId.id)

        if (approvalRequest != null) {
            transactionUtils.afterCommit {
                applicationEventPublisher.publishEvent(
                    ApprovalRequestDeletedEvent(
                        ProfileId(approvalRequest.approver),
                        ArticleVersionId(approvalRequest.draftVersionId)
                    )
                )
            }
            approvalRequestRepository.deleteByArticleId(articleId.id)
        }
    }

    /**
     * Returns an approver only for a request that is not rejected. It returns null when the
     * request is rejected or missing.
     */
    fun getApprover(articleId: ArticleId): ProfileId? {
        return approvalRequestRepository.findByArticleIdAndRejectedFalse(articleId.id)
            ?.let { ProfileId(it.approver) }
    }

    /**
     * A missing request counts as not rejected, so false means either no request or a pending one.
     */
    fun wasRejected(articleId: ArticleId): Boolean {
        val request = approvalRequestRepository.findByArticleId(articleId.id)
        return request?.rejected ?: false
    }

    @Transactional
    fun accept(
        articleId: ArticleId,
        tenantId: TenantId,
        title: String,
        acceptedDraftVersionId: ArticleVersionId,
        publishedVersionId: ArticleVersionId,
        previousPublishedVersionId: ArticleVersionId?
    ) {
        // A rejected or missing request is not accepted and only leads to the warning below.
        val approvalRequest = approvalRequestRepository.findByArticleIdAndRejectedFalse(articleId.id)
        approvalRequest
                ?.let { request ->
                    transactionUtils.afterCommit {
                        applicationEventPublisher.publishEvent(
                            ApprovalRequestAcceptedEvent(
                                articleId,
                                tenantId,
                                ProfileId(request.approver),
                                ProfileId(request.requester),
                                title,
                                acceptedDraftVersionId,
                                publishedVersionId,
                                previousPublishedVersionId
                            )
                        )
                    }

                    approvalRequestRepository.deleteByArticleId(articleId.id)
                } ?: LOG.warn("No pending approval request found for $articleId to accept")
    }

    @Transactional
    fun reject(articleId: ArticleId, tenantId: TenantId, draftVersionId: ArticleVersionId, draftTitle: String, publishedVersionId: ArticleVersionId?) {
        val approvalRequest = approvalRequestRepository.findByArticleIdAndRejectedFalse(articleId.id)
        approvalRequest
                ?.let { request ->
                    transactionUtils.afterCommit {
                        applicationEventPublisher.publishEvent(
                            ApprovalRequestRejectedEvent(
                                articleId,
                                tenantId,
                                ProfileId(request.approver),
                                ProfileId(request.requester),
                                draftVersionId,
                                draftTitle,
                                publishedVersionId
                            )
                        )
                    }
                    // The row stays stored, and there is no explicit save. Persisting the flag
                    // relies on the enclosing transaction writing changes made to the loaded
                    // object. Afterwards getApprover returns null and wasRejected returns true
                    // until delete removes the row.
                    request.rejected = true
                } ?: LOG.warn("No pending approval request found for $articleId to reject")
    }

}
