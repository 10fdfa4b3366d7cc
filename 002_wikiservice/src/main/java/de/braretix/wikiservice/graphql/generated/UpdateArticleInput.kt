/*
 * Holds optional article fields read from a raw argument map. An absent key and an explicit null
 * both become null here, so code that uses this class cannot tell an omitted field from one that
 * was cleared.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId

data class UpdateArticleInput(
		val contactPerson: ProfileId? = null,
		val content: String? = null,
		val parentId: ParentId? = null,
		val textContent: String? = null,
		val title: String? = null
) {
	@Suppress("UNCHECKED_CAST")
	constructor(args: Map<String, Any?>) : this(
			args["contactPerson"] as ProfileId?,
			args["content"] as String?,
			args["parentId"] as ParentId?,
			args["textContent"] as String?,
			args["title"] as String?,
	)
}
