/*
 * Holds a wiki's table-of-contents update, and can be built from a raw argument map.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.WikiId

data class UpdateTableOfContentsInput(
  val items: List<UpdateTableOfContentsElementInput>,
  val wikiId: WikiId
) {
  constructor(args: Map<String, Any?>) : this(
      @Suppress("UNCHECKED_CAST")
      (args["items"]!! as List<Map<String, Any>>).map { UpdateTableOfContentsElementInput(it) },
      args["wikiId"] as WikiId)
}
