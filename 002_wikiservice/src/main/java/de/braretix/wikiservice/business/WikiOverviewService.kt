/*
 * Stores and reads each profile's wiki overview settings, keyed by profile id, converting the
 * stored entity to WikiOverview on return.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.model.WikiOverview
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.WikiOverviewRepository
import de.braretix.wikiservice.persistence.model.DbWikiOverview
import de.braretix.wikiservice.persistence.model.DbWikiOverview.Companion.Direction
import de.braretix.wikiservice.persistence.model.DbWikiOverview.Companion.Display
import de.braretix.wikiservice.persistence.model.DbWikiOverview.Companion.Sort
import de.braretix.wikiservice.persistence.model.DbWikiOverview.Companion.toWikiOverview
import org.springframework.stereotype.Service
import kotlin.jvm.optionals.getOrDefault

@Service
class WikiOverviewService(
    private val wikiOverviewRepository: WikiOverviewRepository
) {

    fun setWikiOverview(profileId: ProfileId, sort: Sort, direction: Direction, display: Display): WikiOverview {
        // Saving under an existing profile id replaces its earlier settings.
        return wikiOverviewRepository
            .save(DbWikiOverview(profileId.id, sort, direction, display))
            .toWikiOverview()
    }

    fun getWikiOverview(profileId: ProfileId): WikiOverview {
        return wikiOverviewRepository.findById(profileId.id)
            .getOrDefault(DbWikiOverview(profileId.id))
            .toWikiOverview()
    }
}
