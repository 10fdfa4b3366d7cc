/*
 * Copies a stored WikiOverview's sort, direction and display settings onto a config DTO. The
 * defaults (SUBSCRIBED, ASCENDING, GRID) apply only when the DTO is built directly, because toDto
 * always passes all three values.
 */
package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.persistence.model.WikiOverview

data class WikiOverviewConfigDto(
    val key: WikiOverview.Companion.Sort = WikiOverview.Companion.Sort.SUBSCRIBED,
    val direction: WikiOverview.Companion.Direction = WikiOverview.Companion.Direction.ASCENDING,
    val display: WikiOverview.Companion.Display = WikiOverview.Companion.Display.GRID
) {
    companion object {
        fun WikiOverview.toDto() = WikiOverviewConfigDto(
                key = this.sort,
                direction = this.direction,
                display = this.display
        )
    }
}
