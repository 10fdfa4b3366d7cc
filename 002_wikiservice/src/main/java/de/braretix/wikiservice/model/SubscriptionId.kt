/*
 * Composite key of an item UUID and a subscriber number; two keys are equal when both fields
 * match.
 */
package de.braretix.wikiservice.model

import java.io.Serializable
import java.util.UUID

class SubscriptionId(
    var itemId: UUID = UUID.randomUUID(),
    var subscriber: Long = -1,
) :
    Serializable {

    override fun equals(other: Any?): Boolean {
        if (null == other) {
            return false
        }

        if (other !is SubscriptionId) {
            return false
        }

        if (this === other) {
            return true
        }

        return itemId == other.itemId && subscriber == other.subscriber
    }

    override fun hashCode(): Int {
        // Sums the two hashes, so equal ids always yield equal sums.
        return subscriber.hashCode() + itemId.hashCode()
    }
}
