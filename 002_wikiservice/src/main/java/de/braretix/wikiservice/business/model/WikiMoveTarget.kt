/*
 * Identifies a wiki that a move can target, by id and title.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.WikiId
import java.util.UUID

data class WikiMoveTarget(
    val id: WikiId,
    val title: String,
) {
    /**
     * Wraps a raw UUID in WikiId.
     */
    constructor(id: UUID, title: String) : this(WikiId(id), title)
}
