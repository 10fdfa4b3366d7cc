/*
 * Wraps the id of one article version, taken from the raw argument map by an unchecked cast.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ArticleVersionId

public data class QueryArticleVersionArgs(
  public val id: ArticleVersionId,
) {
  public constructor(args: kotlin.collections.Map<kotlin.String, kotlin.Any>) : this(
    id = args["id"] as ArticleVersionId,
  )
}
