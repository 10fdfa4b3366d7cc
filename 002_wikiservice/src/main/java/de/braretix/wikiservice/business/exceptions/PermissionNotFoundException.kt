/*
 * Not-found error naming the permission id; with no id, the message reads "PermissionId cannot be
 * found".
 */
package de.braretix.wikiservice.business.exceptions

import de.braretix.wikiservice.model.PermissionId

class PermissionNotFoundException(permissionId: PermissionId? = null) : NotFoundException("${permissionId ?: "PermissionId"} cannot be found")
