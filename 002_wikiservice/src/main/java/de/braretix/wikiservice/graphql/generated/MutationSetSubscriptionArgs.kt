/*
 * Holds the subscription flag and the target item id, each cast from its own key in the argument
 * map.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ItemId

data class MutationSetSubscriptionArgs(val isSubscribed: Boolean, val itemId: ItemId) {
    constructor(args: Map<String, Any>) : this(isSubscribed = args["isSubscribed"] as Boolean, itemId = args["itemId"] as ItemId)
}
