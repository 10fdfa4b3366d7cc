package de.braretix.wikiservice.application.model

/**
 * Carries the requested subscription state for the item with this id.
 */
data class UpdateSubscriptionDto(
    val itemId: String,
    val isSubscribed: Boolean,
)
