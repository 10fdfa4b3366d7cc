/*
 * Pairs a chapter id with its update input: the map constructor casts id directly and hands the
 * nested chapter map to UpdateChapterInput, so a missing or mistyped entry makes a cast throw.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ChapterId

public data class MutationUpdateChapterArgs(
  public val chapter: UpdateChapterInput,
  public val id: ChapterId,
) {
  public constructor(args: kotlin.collections.Map<kotlin.String, kotlin.Any>) : this(
    chapter = UpdateChapterInput(args["chapter"] as Map<String, Any>),
    id = args["id"] as ChapterId,
  )
}
