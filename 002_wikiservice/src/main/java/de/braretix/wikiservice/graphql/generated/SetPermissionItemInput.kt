/*
 * Builds a permission item from a raw argument map by casting the granteeId and type entries,
 * neither of which has a default.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.GranteeId

data class SetPermissionItemInput(val granteeId: GranteeId, val type: PermissionType) {
	@Suppress("UNCHECKED_CAST")
	constructor(args: Map<String, Any?>) : this(
			args["granteeId"] as GranteeId,
			args["type"] as PermissionType,
	)
}
