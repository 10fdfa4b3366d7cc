/*
 * Group variant of Grantee, with a flag that defaults to false when omitted.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.GranteeId

data class GroupGranteeDto(
    override val id: GranteeId,
    override val name: String,
    val isAllTenantUsersGroup: Boolean = false,
) : Grantee
