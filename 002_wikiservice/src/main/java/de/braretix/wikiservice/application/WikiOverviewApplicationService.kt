/*
 * Resolves the caller's user from an AuthContext and hands wiki overview reads and writes to
 * WikiOverviewService, holding no state of its own.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.WikiOverviewService
import de.braretix.wikiservice.business.model.WikiOverview
import de.braretix.wikiservice.persistence.model.DbWikiOverview
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Service for reading and storing a user's wiki overview settings (sort, direction and display).
 */
@Service
class WikiOverviewApplicationService @Autowired constructor(
        private val wikiOverviewDisplayService: WikiOverviewService
) {

    /**
     * Only the context's user reaches the business service, and its result is returned unchanged.
     */
    fun getWikiOverview(authContext: AuthContext): WikiOverview {
        return this.wikiOverviewDisplayService.getWikiOverview(authContext.user)
    }

    /**
     * The expression body returns whatever the business service's setter returns, and sort,
     * direction and display pass through unchecked.
     */
    fun setWikiOverview(authContext: AuthContext, sort: DbWikiOverview.Companion.Sort, direction: DbWikiOverview.Companion.Direction, display: DbWikiOverview.Companion.Display) =
            this.wikiOverviewDisplayService.setWikiOverview(authContext.user, sort, direction, display)
}
