/*
 * Holds a wiki overview's sort key, direction and display mode, defaulting to subscribed,
 * ascending and grid, and builds it from a WikiOverview's settings.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.WikiOverview
import de.braretix.wikiservice.persistence.model.DbWikiOverview

data class WikiOverviewConfigDto(
  val key: DbWikiOverview.Companion.Sort = DbWikiOverview.Companion.Sort.SUBSCRIBED,
  val direction: DbWikiOverview.Companion.Direction = DbWikiOverview.Companion.Direction.ASCENDING,
  val display: DbWikiOverview.Companion.Display = DbWikiOverview.Companion.Display.GRID
) {
  companion object {
    /**
     * The arguments are positional, so the overview's sort fills key.
     */
    fun WikiOverview.toDto() = WikiOverviewConfigDto(sort, direction, display)
  }
}
