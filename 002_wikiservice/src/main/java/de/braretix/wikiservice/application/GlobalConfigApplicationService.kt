package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.GlobalConfigDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService

import org.springframework.stereotype.Service

@Service
class GlobalConfigApplicationService(
    private val authorizationService: AuthorizationService,
    private val wikiOverviewApplicationService: WikiOverviewApplicationService,
) {
    /**
     * Combines the tenant-level permission to create wikis with the user's wiki overview
     * configuration.
     */
    fun getGlobalConfig(authContext: AuthContext): GlobalConfigDto {
        return GlobalConfigDto(
            authorizationService.mayCreateWiki(authContext.user, authContext.tenantId),
            wikiOverviewApplicationService.getWikiOverviewConfig(authContext.user)
        )
    }
}
