/*
 * Wraps the id argument, cast straight from the raw argument map entry.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ArticleId

data class MutationDeleteArticleArgs(val id: ArticleId) {
    constructor(args: Map<String, Any>) : this(id = args["id"] as ArticleId)
}
