/*
 * Holds the data for creating a wiki, including a permission list built from nested maps.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ProfileId

data class CreateWikiInput (
  val contactPerson: ProfileId? = null,
  val description: String,
  val permissions: List<SetPermissionItemInput>,
  val title: String
) {

  constructor(args: Map<String, Any>) : this(
	contactPerson = args["contactPerson"] as ProfileId?,
	description = args["description"] as String,
	permissions = (args["permissions"]!! as List<Map<String, Any>>).map { item -> SetPermissionItemInput(item) },
	title = args["title"] as String
  )
}
