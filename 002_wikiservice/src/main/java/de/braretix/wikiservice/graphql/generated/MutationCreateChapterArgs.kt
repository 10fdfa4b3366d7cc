/*
 * Holds the chapter argument, building its input object from the nested argument map.
 */
package de.braretix.wikiservice.graphql.generated

data class MutationCreateChapterArgs(val chapter: CreateChapterInput) {
    constructor(args: Map<String, Any>) : this(chapter = CreateChapterInput(args["chapter"] as Map<String, Any>))
}
