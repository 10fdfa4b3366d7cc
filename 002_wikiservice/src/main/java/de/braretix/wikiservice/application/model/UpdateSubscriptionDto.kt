/*
 * Carries an item id together with the subscription state to apply to it.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.SubscriptionState

data class UpdateSubscriptionDto(
    val itemId: String,
    val subscriptionState: SubscriptionState,
)
