/*
 * Pairs a grantee id with a permission type for a permission update.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.PermissionType

data class UpdatePermissionItemDto(
    val granteeId: GranteeId,
    val type: PermissionType
)
