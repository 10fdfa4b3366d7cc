/*
 * Queries a profile's subscriptions to items, with the profile given as the Long subscriber.
 * Spring Data derives most queries from method names. The default methods wrap the deprecated
 * derived ones: one splits large item id sets and one fixes the set of states. The custom query
 * keeps only subscriptions to items on which one of the given grantee ids holds a permission.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.SubscriptionId
import de.braretix.wikiservice.persistence.model.DbSubscription
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface SubscriptionRepository : JpaRepository<DbSubscription, SubscriptionId> {
    /**
     * A subscription is returned only when the subscriber owns it, its item is in wikiIds and one
     * of granteeIds holds a permission on that item. The EXISTS keeps each subscription once,
     * however many grantees match, and the subscription state is not checked.
     */
    @Query(
        "SELECT s FROM DbSubscription s " +
            "WHERE EXISTS ( " +
            "SELECT p FROM DbPermission p " +
            "WHERE p.wikiId = s.itemId " +
            "AND p.granteeId IN :granteeIds " +
            ") " +
            "AND s.itemId IN :wikiIds " +
            "AND s.subscriber = :subscriber"
    )
    fun findAllByWikiPermissionRoles(
        @Param("subscriber") subscriber: Long,
        @Param("granteeIds") granteeIds: Set<String>,
        @Param("wikiIds") wikiIds: Set<UUID>
    ): List<DbSubscription>

    /**
     * All subscriptions to the item in the given state.
     */
    fun findByItemIdAndSubscriptionState(
        itemId: UUID,
        subscriptionState: SubscriptionState
    ): List<DbSubscription>

    /**
     * Returns null when the subscriber has no row for the item.
     */
    fun findBySubscriberAndItemId(
        subscriber: Long,
        itemId: UUID
    ): DbSubscription?

    // Do not call it explicitly. Spring uses it implicitly.
    @Deprecated("Do not use this function directly. Use [@link #findBySubscriberAndItems(Long, Set<ItemId>)} instead.")
    fun findBySubscriberAndItemIdIn(
        subscriber: Long,
        itemId: Set<UUID>
    ): List<DbSubscription>

    /**
     * Looks up the subscriptions in chunks of 1000 item ids.
     */
    fun findBySubscriberAndItems(
        subscriber: Long,
        itemIds: Set<UUID>
    ): List<DbSubscription> {
        // Each chunk list is turned back into a Set for the derived query, and the per-chunk
        // results are concatenated; an empty input returns an empty list without querying.
        return itemIds.chunked(1000).flatMap {
            findBySubscriberAndItemIdIn(subscriber, it.toSet())
        }
    }

    // Explicitly do not call this function directly.
    @Deprecated(
        "Do not use this function directly.",
        replaceWith = ReplaceWith("findSubscriptionBySubscriber(Long, Pageable)")
    )
    fun findBySubscriberAndSubscriptionStateIn(
        subscriber: Long,
        subscriptionStates: Set<SubscriptionState>,
        pageable: Pageable
    ): Page<DbSubscription>

    /**
     * Only subscriptions in state FAVORITE or FAVORITE_WITH_NOTIFICATIONS are paged; rows in
     * state NONE are skipped.
     */
    fun findSubscriptionBySubscriber(
        subscriber: Long,
        pageable: Pageable
    ): Page<DbSubscription> {
        return findBySubscriberAndSubscriptionStateIn(
            subscriber,
            setOf(SubscriptionState.FAVORITE, SubscriptionState.FAVORITE_WITH_NOTIFICATIONS),
            pageable
        )
    }
}
