/*
 * Wraps the chapter id argument, cast straight from the raw argument map.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ChapterId

data class MutationDeleteChapterArgs(val id: ChapterId) {
    constructor(args: Map<String, Any>) : this(id = args["id"] as ChapterId)
}
