/*
 * Holds wiki listing arguments read from a raw map; each missing or null entry takes its default:
 * false, page 0, size 20.
 */
package de.braretix.wikiservice.graphql.generated

data class QueryWikisArgs(val onlySubscribedWikis: Boolean = false, val page: Int = 0, val size: Int = 20) {
	@Suppress("UNCHECKED_CAST")
	constructor(args: Map<String, Any?>) : this(
			args["onlySubscribedWikis"] as Boolean? ?: false,
			args["page"] as Int? ?: 0,
			args["size"] as Int? ?: 20,
	)
}
