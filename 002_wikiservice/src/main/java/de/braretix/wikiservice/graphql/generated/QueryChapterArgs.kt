/*
 * Wraps a chapter query's id, cast directly from the raw argument map's id entry.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ChapterId

public data class QueryChapterArgs(
  public val id: ChapterId,
) {
  public constructor(args: kotlin.collections.Map<kotlin.String, kotlin.Any>) : this(
    id = args["id"] as ChapterId,
  )
}
