/*
 * Answers whether a profile may create a wiki in a tenant, leaving the decision to the
 * authorization service.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class GlobalUserInfoApplicationService @Autowired constructor(
        private val authorizationService: AuthorizationService) {
    fun mayCreateWiki(tenantId: TenantId, user: ProfileId): Boolean {
        // The authorization service takes the profile first and the tenant second.
        return authorizationService.mayCreateWiki(user, tenantId)
    }
}
