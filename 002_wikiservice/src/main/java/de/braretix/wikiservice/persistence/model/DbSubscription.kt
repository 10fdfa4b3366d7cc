/*
 * JPA entity for the Subscription table, keyed by the pair of subscriber number and item UUID
 * through SubscriptionId. The item's IdType is stored next to the raw UUID so that the two mapping
 * extensions can round-trip. toDbSubscription splits the typed item id into UUID and type, and
 * toSubscription joins them again with itemIdOf.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.Subscription
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.SubscriptionId
import de.braretix.wikiservice.util.itemIdOf
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

@Suppress("PropertyName")
@Entity
@IdClass(SubscriptionId::class)
@Table(name = "Subscription")
data class DbSubscription(
    @Id val subscriber: Long,
    @Id val itemId: UUID,
    @Enumerated(EnumType.STRING) private val itemType: IdType,
    @Enumerated(EnumType.STRING) val subscriptionState: SubscriptionState,
) : AuditModel() {
    companion object {
        fun DbSubscription.toSubscription(): Subscription = Subscription(
            subscriber = ProfileId(subscriber),
            itemId = itemIdOf(
                uuid = this.itemId,
                type = this.itemType,
            ),
            subscriptionState = this.subscriptionState,
        )

        fun Subscription.toDbSubscription(): DbSubscription = DbSubscription(
            subscriber = this.subscriber.id,
            itemId = this.itemId.id,
            itemType = this.itemId.type(),
            subscriptionState = this.subscriptionState,
        )
    }
}
