/*
 * Holds optional chapter fields read from a raw map; a parentId or title that is absent or null
 * becomes null.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ParentId

data class UpdateChapterInput(val parentId: ParentId? = null, val title: String? = null) {
	@Suppress("UNCHECKED_CAST")
	constructor(args: Map<String, Any?>) : this(
			args["parentId"] as ParentId?,
			args["title"] as String?,
	)
}
