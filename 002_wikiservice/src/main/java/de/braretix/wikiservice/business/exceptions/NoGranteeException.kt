/*
 * Not-found error for a permission without a valid grantee; a null id prints as "Permission".
 */
package de.braretix.wikiservice.business.exceptions

import de.braretix.wikiservice.model.PermissionId

class NoGranteeException(permissionId: PermissionId?) :
    NotFoundException("${permissionId ?: "Permission"} has no valid Grantee")
