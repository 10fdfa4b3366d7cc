/*
 * Wraps one update input, built by passing the nested tableOfContents map to
 * UpdateTableOfContentsInput's own map constructor.
 */
package de.braretix.wikiservice.graphql.generated

public data class MutationUpdateTableOfContentsArgs(
  public val tableOfContents: UpdateTableOfContentsInput,
) {
  public constructor(args: kotlin.collections.Map<kotlin.String, kotlin.Any>) : this(
    tableOfContents = UpdateTableOfContentsInput(args["tableOfContents"] as Map<String, Any>),
  )
}
