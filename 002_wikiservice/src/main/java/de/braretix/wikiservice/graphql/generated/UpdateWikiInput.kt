/*
 * Holds a wiki update whose fields are all optional and default to null, and can be built from a
 * raw argument map.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ProfileId

data class UpdateWikiInput(
  val contactPerson: ProfileId? = null,
  val description: String? = null,
  val permissions: List<SetPermissionItemInput>? = null,
  val title: String? = null
) {
  constructor(args: Map<String, Any?>) : this(
      args["contactPerson"] as ProfileId?,
      args["description"] as String?,
      @Suppress("UNCHECKED_CAST")
      (args["permissions"] as List<Map<String, Any>>?)?.map { SetPermissionItemInput(it) },
      args["title"] as String?)
}
