/*
 * Reads the id entry from a raw argument map and casts it to ParentId, with no default.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ParentId

data class QueryTableOfContentsArgs(val id: ParentId) {
	@Suppress("UNCHECKED_CAST")
	constructor(args: Map<String, Any?>) : this(
			args["id"] as ParentId,
	)
}
