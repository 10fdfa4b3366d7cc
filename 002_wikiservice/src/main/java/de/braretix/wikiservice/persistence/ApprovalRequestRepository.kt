/*
 * Spring Data JPA repository for approval requests keyed by UUID, with queries derived from the
 * method names.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbApprovalRequest
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface ApprovalRequestRepository : JpaRepository<DbApprovalRequest, UUID> {
  fun findByArticleId(articleId: UUID): DbApprovalRequest?
  fun findByArticleIdAndRejectedFalse(articleId: UUID): DbApprovalRequest?
  fun existsByArticleId(articleId: UUID): Boolean
  /**
   * Returns the number of deleted rows. A derived delete needs an active transaction.
   */
  fun deleteByArticleId(articleId: UUID): Long
}
