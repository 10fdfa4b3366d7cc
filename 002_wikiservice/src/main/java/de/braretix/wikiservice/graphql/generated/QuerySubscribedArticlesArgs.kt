/*
 * Holds page and size paging arguments, defaulting to page 0 of size 20.
 */
package de.braretix.wikiservice.graphql.generated

public data class QuerySubscribedArticlesArgs(
  public val page: Int = 0,
  public val size: Int = 20,
) {
  public constructor(args: kotlin.collections.Map<kotlin.String, kotlin.Any>) : this(
    page = args["page"] as Int? ?: 0,
    size = args["size"] as Int? ?: 20,
  )
}
