/*
 * Reads the id entry from a raw argument map and casts it to WikiId, with no default.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.WikiId

data class QueryWikiArgs(val id: WikiId) {
	@Suppress("UNCHECKED_CAST")
	constructor(args: Map<String, Any?>) : this(
			args["id"] as WikiId,
	)
}
