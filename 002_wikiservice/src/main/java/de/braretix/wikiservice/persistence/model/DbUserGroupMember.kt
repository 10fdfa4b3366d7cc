/*
 * Entity linking a profile to a user group, keyed by both columns through DbUserGroupMemberId,
 * whose field names must match these @Id fields.
 */
package de.braretix.wikiservice.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table

import java.util.UUID

@Entity
@Table(name = "UserGroupMember")
@IdClass(DbUserGroupMemberId::class)
data class DbUserGroupMember(
    @Id
    val profileId: Long,
    @Id
    val groupId: UUID,
) : AuditModel() {
    constructor(id: DbUserGroupMemberId) : this(id.profileId, id.groupId)
}
