package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.PermissionId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.WikiId

import java.time.Instant

/**
 * @property id The id for the permission
 * @property wikiId On which wiki the permission is placed
 * @property type What was permitted
 * @property granteeId For whom was the permission granted.
 * @property createdAt Time the instance was created
 * @property updatedAt Time the instance was last modified
 */
@Suppress("KDocUnresolvedReference")
data class Permission(
    val id: PermissionId,
    val wikiId: WikiId,
    val type: PermissionType,
    val granteeId: GranteeId,
    val createdAt: Instant,
    val updatedAt: Instant,
)
