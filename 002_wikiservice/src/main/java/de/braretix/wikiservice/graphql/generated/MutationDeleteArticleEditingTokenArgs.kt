/*
 * Wraps the id argument, read by key from the raw argument map.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ArticleId

data class MutationDeleteArticleEditingTokenArgs(val id: ArticleId) {
    constructor(args: Map<String, Any>) : this(id = args["id"] as ArticleId)
}
