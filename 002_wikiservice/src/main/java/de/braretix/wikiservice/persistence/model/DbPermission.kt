/*
 * JPA entity for the Permission table, linking a wiki id to a grantee string under a permission
 * type that is stored by its enum name. The secondary constructor builds a new row from domain
 * value types, and toPermission converts a loaded row back into the business Permission.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.business.model.Permission
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.GranteeId.Companion.toGranteeId
import de.braretix.wikiservice.model.PermissionId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.WikiId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Suppress("PropertyName")
@Entity
@Table(name = "Permission")
class DbPermission(
    @Id var id: UUID,
    var wikiId: UUID,
    @Enumerated(EnumType.STRING) var type: PermissionType,
    var granteeId: String,
) : AuditModel() {
    /**
     * Each call gets a fresh random id, so the same wiki, type and role passed twice yields two
     * distinct rows.
     */
    constructor(wikiId: WikiId, type: PermissionType, role: Role) : this(
        id = UUID.randomUUID(),
        wikiId = wikiId.id,
        type = type,
        granteeId = role.toGranteeId().granteeId,
    )

    companion object {
        // Fails with IllegalStateException when updatedAt or createdAt is null, so call it only on
        // rows whose audit fields are set.
        fun DbPermission.toPermission(): Permission {
            return Permission(
                id = PermissionId(this.id),
                wikiId = WikiId(this.wikiId),
                type = this.type,
                granteeId = GranteeId(this.granteeId),
                updatedAt = checkNotNull(this.updatedAt),
                createdAt = checkNotNull(this.createdAt),
            )
        }
    }
}
