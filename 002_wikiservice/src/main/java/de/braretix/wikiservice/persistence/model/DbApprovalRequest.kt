/*
 * JPA entity for the ApprovalRequest table: an article's draft version, requester and approver
 * ids, and a rejected flag.
 */
package de.braretix.wikiservice.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "ApprovalRequest")
class DbApprovalRequest(
    @Id var id: UUID,
    var articleId: UUID,
    var draftVersionId: UUID,
    var requester: Long,
    var approver: Long,
    var rejected: Boolean,
) : AuditModel()
