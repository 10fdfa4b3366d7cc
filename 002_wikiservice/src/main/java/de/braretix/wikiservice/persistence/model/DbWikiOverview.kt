package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.WikiOverview
import de.braretix.wikiservice.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * Keyed by the profile id, so there is one row per profile. Enums are stored by name, so renaming a
 * constant breaks existing rows.
 */
@Entity
@Table(name = "WikiOverview")
data class DbWikiOverview(
    @Id
    var id: Long,

    @Enumerated(EnumType.STRING)
    val sort: Sort = Sort.SUBSCRIBED,

    @Enumerated(EnumType.STRING)
    val direction: Direction = Direction.ASCENDING,

    @Enumerated(EnumType.STRING)
    val display: Display = Display.GRID
) : AuditModel() {
    /**
     * The defaults SUBSCRIBED, ASCENDING and GRID apply when a profile has no stored row.
     */
    companion object {
        enum class Sort { SUBSCRIBED, TITLE, UPDATED }
        enum class Direction { ASCENDING, DESCENDING }
        enum class Display { GRID, TABLE }

        fun DbWikiOverview.toWikiOverview(): WikiOverview = WikiOverview(
            id = ProfileId(id),
            sort = sort,
            direction = direction,
            display = display,
        )
    }
}
