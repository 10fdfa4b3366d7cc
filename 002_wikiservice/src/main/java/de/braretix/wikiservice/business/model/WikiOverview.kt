/*
 * Per-profile wiki overview settings that reuse the sort, direction and display enums nested in
 * DbWikiOverview's companion.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.model.DbWikiOverview

data class WikiOverview(
    val id: ProfileId,
    val sort: DbWikiOverview.Companion.Sort = DbWikiOverview.Companion.Sort.SUBSCRIBED,
    val direction: DbWikiOverview.Companion.Direction = DbWikiOverview.Companion.Direction.DESCENDING,
    val display: DbWikiOverview.Companion.Display = DbWikiOverview.Companion.Display.GRID,
)
