/*
 * Holds the article update input and its id: the input is built from a nested map, while the id is
 * cast directly.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ArticleId

data class MutationUpdateArticleArgs(val article: UpdateArticleInput, val id: ArticleId) {
    constructor(args: Map<String, Any>) : this(article = UpdateArticleInput(args["article"] as Map<String, Any>), id = args["id"] as ArticleId)
}
