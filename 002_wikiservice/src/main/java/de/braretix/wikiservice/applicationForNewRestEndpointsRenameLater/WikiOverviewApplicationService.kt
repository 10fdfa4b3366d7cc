/*
 * Reads and stores a user's wiki overview settings, meaning sort key, direction and display mode,
 * through WikiOverviewService and returns them as DTOs. Reading takes an explicit profile id,
 * while writing always targets the authenticated user.
 */
package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater

import de.braretix.wikiservice.application.model.WikiOverviewConfigDto
import de.braretix.wikiservice.application.model.WikiOverviewConfigDto.Companion.toDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.WikiOverviewService
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.model.DbWikiOverview
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("WikiOverviewServiceForNewRestEndpoint")
class WikiOverviewApplicationService @Autowired constructor(private val wikiOverviewService: WikiOverviewService) {

    fun getWikiOverviewConfig(profileId: ProfileId): WikiOverviewConfigDto =
        wikiOverviewService.getWikiOverview(profileId).toDto()

    /**
     * Returns whatever setWikiOverview yields for the caller, converted to a DTO.
     */
    fun setWikiOverviewConfig(key: DbWikiOverview.Companion.Sort, direction: DbWikiOverview.Companion.Direction, display: DbWikiOverview.Companion.Display, authContext: AuthContext): WikiOverviewConfigDto =
        wikiOverviewService.setWikiOverview(authContext.user, key, direction, display).toDto()
}
