/*
 * Wraps the wiki id argument, cast straight from the raw argument map.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.WikiId

data class MutationDeleteWikiArgs(val id: WikiId) {
    constructor(args: Map<String, Any>) : this(id = args["id"] as WikiId)
}
