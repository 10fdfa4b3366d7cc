package de.braretix.wikiservice.business.model

/**
 * How a profile follows an item: not at all, as a favorite, or as a favorite that also sends
 * notifications.
 */
enum class SubscriptionState {
    NONE,
    FAVORITE,
    FAVORITE_WITH_NOTIFICATIONS,
}
