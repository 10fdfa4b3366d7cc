/*
 * Holds the wiki argument, building its input object from the nested argument map.
 */
package de.braretix.wikiservice.graphql.generated

data class MutationCreateWikiArgs(val wiki: CreateWikiInput) {
    constructor(args: Map<String, Any>) : this(wiki = CreateWikiInput(args["wiki"] as Map<String, Any>))
}
