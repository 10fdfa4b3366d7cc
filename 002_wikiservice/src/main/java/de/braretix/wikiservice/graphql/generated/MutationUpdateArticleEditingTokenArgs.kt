/*
 * Wraps the single id argument, cast unchecked to ArticleId straight from the raw argument map.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ArticleId

public data class MutationUpdateArticleEditingTokenArgs(
  public val id: ArticleId,
) {
  public constructor(args: kotlin.collections.Map<kotlin.String, kotlin.Any>) : this(
    id = args["id"] as ArticleId,
  )
}
