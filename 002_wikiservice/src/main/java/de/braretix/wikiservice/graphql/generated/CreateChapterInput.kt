/*
 * Carries a new chapter's parent and title; the map constructor throws on absent or mistyped
 * entries.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ParentId

data class CreateChapterInput (
  val parentId: ParentId,
  val title: String
) {

  constructor(args: Map<String, Any>) : this(
	parentId = args["parentId"] as ParentId,
	title = args["title"] as String
  )
}
