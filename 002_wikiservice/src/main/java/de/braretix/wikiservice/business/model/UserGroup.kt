/*
 * Immutable record of a tenant's user group; createdAt and updatedAt are nullable, so callers must
 * handle missing timestamps.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId
import java.time.Instant

data class UserGroup(
    val id: UserGroupId,
    val name: String,
    val tenantId: TenantId,
    val isAllTenantUsersGroup: Boolean,
    val createdAt: Instant?,
    val updatedAt: Instant?,
)
