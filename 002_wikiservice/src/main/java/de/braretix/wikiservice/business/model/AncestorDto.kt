/*
 * Pairs a parent id with its title for ancestor listings.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ParentId

data class AncestorDto(
    val id: ParentId,
    val title: String
)
