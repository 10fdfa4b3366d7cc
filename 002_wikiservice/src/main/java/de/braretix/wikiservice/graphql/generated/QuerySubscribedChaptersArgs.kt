/*
 * Holds paging arguments read from a raw argument map; a missing or null page becomes 0, and size
 * becomes 20.
 */
package de.braretix.wikiservice.graphql.generated

data class QuerySubscribedChaptersArgs(val page: Int = 0, val size: Int = 20) {
	@Suppress("UNCHECKED_CAST")
	constructor(args: Map<String, Any?>) : this(
			args["page"] as Int? ?: 0,
			args["size"] as Int? ?: 20,
	)
}
