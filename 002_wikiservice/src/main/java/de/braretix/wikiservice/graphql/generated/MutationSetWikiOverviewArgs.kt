/*
 * Holds the overview direction, display and sort arguments; each map value is cast directly
 * without conversion, so the map must already hold values of those types.
 */
package de.braretix.wikiservice.graphql.generated

data class MutationSetWikiOverviewArgs(val direction: WikiOverviewDirection, val display: WikiOverviewDisplay, val sort: WikiOverviewSort) {
    constructor(args: Map<String, Any>) : this(direction = args["direction"] as WikiOverviewDirection, display = args["display"] as WikiOverviewDisplay, sort = args["sort"] as WikiOverviewSort)
}
