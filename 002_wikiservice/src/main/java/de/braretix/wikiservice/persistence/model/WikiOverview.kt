package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ProfileId
import jakarta.persistence.EmbeddedId
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated

/**
 * Keyed by ProfileId, so there is one row per profile. Enums are stored by name, so renaming a
 * constant breaks existing rows.
 * Not an entity: the wiki_overview table is mapped by DbWikiOverview.
 */
data class WikiOverview(
    @EmbeddedId
    var id: ProfileId,

    @Enumerated(EnumType.STRING)
    val sort: Sort = Sort.SUBSCRIBED,

    @Enumerated(EnumType.STRING)
    val direction: Direction = Direction.ASCENDING,

    @Enumerated(EnumType.STRING)
    val display: Display = Display.GRID
) : AuditModel() {
    /**
     * The defaults SUBSCRIBED, ASCENDING and GRID apply when a row is first created.
     */
    companion object {
        enum class Sort { SUBSCRIBED, TITLE, UPDATED }
        enum class Direction { ASCENDING, DESCENDING }
        enum class Display { GRID, TABLE }
    }
}
