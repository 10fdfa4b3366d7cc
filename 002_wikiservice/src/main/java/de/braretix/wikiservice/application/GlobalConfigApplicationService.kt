/*
 * Builds the global configuration payload for the current user from three separate sources. None
 * of these reads depends on another, so they need no particular order.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.GlobalConfigDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.WikiOverviewApplicationService
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.config.WikiApprovalProcessProperties

import org.springframework.stereotype.Service

@Service
class GlobalConfigApplicationService(
    private val authorizationService: AuthorizationService,
    private val wikiOverviewApplicationService: WikiOverviewApplicationService,
    private val approvalProcessProperties: WikiApprovalProcessProperties,
) {
    /**
     * Combines the tenant-level permission to create wikis with the user's wiki overview
     * configuration and the global approval process flag.
     */
    fun getGlobalConfig(authContext: AuthContext): GlobalConfigDto {
        // The values are passed by position, so their order must match the GlobalConfigDto
        // constructor's parameters: create-wiki permission, overview config, then the
        // approval-process flag.
        return GlobalConfigDto(
            authorizationService.mayCreateWiki(authContext.user, authContext.tenantId),
            wikiOverviewApplicationService.getWikiOverviewConfig(authContext.user),
            approvalProcessProperties.isWikiApprovalProcessFeatureEnabled
        )
    }
}
