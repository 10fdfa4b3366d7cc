/*
 * Wraps an article query's single id, cast unchecked from the raw argument map.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ArticleId

public data class QueryArticleArgs(
  public val id: ArticleId,
) {
  public constructor(args: kotlin.collections.Map<kotlin.String, kotlin.Any>) : this(
    id = args["id"] as ArticleId,
  )
}
