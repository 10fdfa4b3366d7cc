package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater

import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.WikiOverviewConfigDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.WikiOverviewService
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.model.WikiOverview
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("WikiOverviewServiceForNewRestEndpoint")
class WikiOverviewApplicationService @Autowired constructor(private val wikiOverviewService: WikiOverviewService) {

    fun getWikiOverviewConfig(profileId: ProfileId): WikiOverviewConfigDto =
        WikiOverviewConfigDto.toDto(wikiOverviewService.getWikiOverview(profileId))

    /**
     * Writes always go to `authContext.user`, while reads take any profileId the caller passes.
     */
    fun setWikiOverviewConfig(key: WikiOverview.Companion.Sort, direction: WikiOverview.Companion.Direction, display: WikiOverview.Companion.Display, authContext: AuthContext): WikiOverviewConfigDto =
        WikiOverviewConfigDto.toDto(wikiOverviewService.setWikiOverview(authContext.user, key, direction, display))
}
