/*
 * Data object pairing an item with a subscriber profile and a subscribed flag, for use in the
 * application layer.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Subscription
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ProfileId

data class SubscriptionDto(
    val itemId: ItemId,
    val subscriber: ProfileId,
    val isSubscribed: Boolean
) {
    companion object {

        /**
         * Copies all three fields unchanged.
         */
        fun Subscription.toDto() = SubscriptionDto(
            itemId,
            subscriber,
            isSubscribed
        )
    }
}
