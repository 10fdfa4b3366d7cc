/*
 * Data object carrying a wiki move target's id and title.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.WikiMoveTarget
import de.braretix.wikiservice.model.WikiId

data class WikiMoveTargetDto(
    val id: WikiId,
    val title: String
) {
    companion object {
        /**
         * Builds the DTO by copying id and title from the business object.
         */
        fun WikiMoveTarget.toDto(): WikiMoveTargetDto {
            return WikiMoveTargetDto(id, title)
        }
    }
}
