/*
 * Holds the fields needed to create an article, built either directly or from an untyped argument
 * map.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId

data class CreateArticleInput (
  val contactPerson: ProfileId? = null,
  val content: String,
  val parentId: ParentId,
  val textContent: String,
  val title: String
) {

  /**
   * Each entry is cast to its field type: a missing contactPerson becomes null, while a missing or
   * mistyped required entry makes the cast throw.
   */
  constructor(args: Map<String, Any>) : this(
	contactPerson = args["contactPerson"] as ProfileId?,
	content = args["content"] as String,
	parentId = args["parentId"] as ParentId,
	textContent = args["textContent"] as String,
	title = args["title"] as String
  )
}
