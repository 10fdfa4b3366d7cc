/*
 * Wraps the article argument, converting its nested map into a CreateArticleInput.
 */
package de.braretix.wikiservice.graphql.generated

data class MutationCreateArticleArgs (
  val article: CreateArticleInput
) {

  constructor(args: Map<String, Any>) : this(
	article = (args["article"] as Map<String, Any>).let { CreateArticleInput(it) }
  )
}
