/*
 * Pairs an ItemId with a ParentId, both cast from entries of a raw argument map, and neither has a
 * default.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId

data class UpdateTableOfContentsElementInput(val id: ItemId, val parentId: ParentId) {
	@Suppress("UNCHECKED_CAST")
	constructor(args: Map<String, Any?>) : this(
			args["id"] as ItemId,
			args["parentId"] as ParentId,
	)
}
