/*
 * Sealed contract giving every ancestor a parent id and a title; implementations must stay in this
 * module.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ParentId

sealed interface Ancestor {
    val id: ParentId
    val title: String
}
