/*
 * API form of a business Permission: its id, wiki id and type are copied, while the caller
 * supplies the grantee.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Permission
import de.braretix.wikiservice.model.PermissionId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.WikiId

data class PermissionDto(
    val id: PermissionId,
    val wikiId: WikiId,
    val type: PermissionType,
    val grantee: Grantee,
) {
    companion object {
        /**
         * Because this extension is a companion member, callers must import it or be in the
         * companion's scope to call it on a Permission.
         */
        fun Permission.toDto(grantee: Grantee) = PermissionDto(
                id = id,
                wikiId = wikiId,
                type = type,
                grantee = grantee,
            )
    }
}
