/*
 * Group grantee whose isAllTenantUsersGroup flag stays false unless set explicitly.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.GranteeId

data class GroupGranteeDto(
    override val id: GranteeId,
    override val name: String,
    val isAllTenantUsersGroup: Boolean = false
) : Grantee
