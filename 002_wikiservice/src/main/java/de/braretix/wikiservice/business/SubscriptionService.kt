/*
 * Reads and writes one profile's subscription state for articles, chapters and wikis through
 * SubscriptionRepository, and converts stored DbSubscription rows into Subscription values.
 * Single-item reads return an unsaved NONE subscription when no row exists. The bulk wiki read
 * filters stored rows by the subscriber's role grantee ids and fills every missing wiki with NONE.
 * Subscribed items come back one page at a time, newest created first.
 */
package de.braretix.wikiservice.business

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.business.model.Subscription
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.GranteeId.Companion.toGranteeId
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.SubscriptionRepository
import de.braretix.wikiservice.persistence.model.DbSubscription
import de.braretix.wikiservice.persistence.model.DbSubscription.Companion.toSubscription
import java.time.Instant
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service

@Service
class SubscriptionService(
    private val subscriptionRepository: SubscriptionRepository
) {

    fun setSubscription(itemId: ItemId, subscriber: ProfileId, subscriptionState: SubscriptionState): Subscription {
        // Each call builds a new row from the subscriber, item id, item type() and state, and
        // returns what save hands back.
        return DbSubscription(subscriber.id, itemId.id, itemId.type(), subscriptionState).run {
            subscriptionRepository.save(this).toSubscription()
        }
    }

    fun readArticle(articleId: ArticleId, subscriber: ProfileId): Subscription {
        return read(articleId, subscriber)
    }

    fun readChapter(chapterId: ChapterId, subscriber: ProfileId): Subscription {
        return read(chapterId, subscriber)
    }

    fun readWiki(wikiId: WikiId, subscriber: ProfileId): Subscription {
        return read(wikiId, subscriber)
    }

    /**
     * @param subscriberRoles Under which roles the subcriber might be permitted for a wiki.
     * This must be the set of all roles either assigned to the user directly or via a profile
     * that is part of a usergroup.
     */
    fun readWikis(
        wikiIds: Set<WikiId>,
        subscriber: ProfileId,
        subscriberRoles: Set<Role>
    ): Map<WikiId, Subscription> {
        // Roles become grantee id values so the query can match them, and the set drops any
        // duplicates.
        val roles = subscriberRoles.map { it.toGranteeId().granteeId }.toSet()
        val subscriptions = subscriptionRepository.findAllByWikiPermissionRoles(subscriber.id, roles, wikiIds.map { it.id }.toSet())
            .map { it.toSubscription() }
        // Every requested wiki gets an entry. For example, if two ids are requested and only one
        // row is found, the other maps to a new NONE subscription.
        return wikiIds.associateWith { wikiId ->
            subscriptions.firstOrNull { it.itemId == wikiId } ?: Subscription(subscriber, wikiId, SubscriptionState.NONE)
        }
    }

    private fun read(itemId: ItemId, subscriber: ProfileId): Subscription {
        // When no row is found, the fallback is never saved. Its timestamps come from two separate
        // Instant.now() calls, so they can differ slightly.
        val dbSubscription = subscriptionRepository.findBySubscriberAndItemId(subscriber.id, itemId.id)
            ?: DbSubscription(
                subscriber.id,
                itemId.id,
                itemId.type(),
                SubscriptionState.NONE
            ).apply {
                this@apply.createdAt = Instant.now()
                this@apply.updatedAt = Instant.now()
            }
        return dbSubscription.toSubscription()
    }

    fun getSubscribedItems(page: Int, pageSize: Int, user: ProfileId): Page<Subscription> {
        // The page number is zero-based, and results are sorted by createdAt in descending order.
        val pageRequest = PageRequest.of(
            page,
            pageSize,
            Sort.by(Sort.Direction.DESC, "createdAt")
        )
        return subscriptionRepository.findSubscriptionBySubscriber(user.id, pageRequest).map {
            it.toSubscription()
        }
    }
}
