/*
 * Pairs an item id with a parent id for table-of-contents updates.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId

data class UpdateTableOfContentsElement(
    val id: ItemId,
    val parentId: ParentId
)
