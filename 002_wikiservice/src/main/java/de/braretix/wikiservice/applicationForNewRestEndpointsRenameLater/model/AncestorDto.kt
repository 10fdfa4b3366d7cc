/*
 * Carries an ancestor's id and title to the REST layer, and the companion extension copies both
 * fields from the business Ancestor.
 */
package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.business.model.Ancestor

data class AncestorDto(val id: ParentId, val title: String) {
    companion object {
        fun Ancestor.toDto(): AncestorDto = AncestorDto(
            id = id,
            title = title
        )
    }
}
