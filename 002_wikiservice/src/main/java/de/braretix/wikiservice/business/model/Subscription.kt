/*
 * Links a subscriber profile to an item with a subscription state.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ProfileId

data class Subscription(
    val subscriber: ProfileId,
    val itemId: ItemId,
    val subscriptionState: SubscriptionState
) {
    /**
     * Any state other than NONE counts as subscribed.
     */
    val isSubscribed: Boolean
        get() = subscriptionState != SubscriptionState.NONE
}
