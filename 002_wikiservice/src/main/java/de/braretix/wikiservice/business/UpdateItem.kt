package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId

/**
 * This value object contains the data required to update an item in the tree structure.
 */
internal data class UpdateItem(
  val id: ItemId,
  val parentId: ParentId,
  val relativePosition: Int? = null,
  val isDeleted: Boolean = false
)
