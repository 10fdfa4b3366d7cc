/*
 * Pairs a wiki id with its update input; the map constructor casts id directly and delegates the
 * nested wiki map to UpdateWikiInput.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.WikiId

public data class MutationUpdateWikiArgs(
  public val id: WikiId,
  public val wiki: UpdateWikiInput,
) {
  public constructor(args: kotlin.collections.Map<kotlin.String, kotlin.Any>) : this(
    id = args["id"] as WikiId,
    wiki = UpdateWikiInput(args["wiki"] as Map<String, Any>),
  )
}
