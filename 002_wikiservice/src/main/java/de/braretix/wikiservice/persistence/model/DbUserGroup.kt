/*
 * Maps a user group between the business UserGroup and the JPA entity DbUserGroup. On write, the
 * typed UserGroupId and TenantId are unwrapped to bare UUIDs; on read, they are wrapped again. The
 * audit timestamps are carried across in both directions.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.UserGroup
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

/**
 * A user group as delivered by the people service, stored with plain ids.
 */
@Entity
@Table(name = "UserGroup")
class DbUserGroup(
    @Id var id: UUID,
    var name: String,
    var tenantId: UUID,
    var isAllTenantUsersGroup: Boolean,
) : AuditModel() {
    companion object {
        fun UserGroup.toDbUserGroup(): DbUserGroup = DbUserGroup(
            id = id.id,
            name = name,
            tenantId = tenantId.id,
            isAllTenantUsersGroup = isAllTenantUsersGroup,
        ).also {
            // createdAt and updatedAt belong to AuditModel rather than the constructor, so they
            // are copied onto the new entity after it is built.
            it.createdAt = createdAt
            it.updatedAt = updatedAt
        }

        fun DbUserGroup.toUserGroup(): UserGroup = UserGroup(
            id = UserGroupId(id),
            name = name,
            tenantId = TenantId(tenantId),
            isAllTenantUsersGroup = isAllTenantUsersGroup,
            createdAt = createdAt,
            updatedAt = updatedAt,
        )
    }
}
