/*
 * Turns wiki domain events into notifications for the external notification client, and archives
 * notifications that are no longer current. Each listener runs asynchronously inside a read-only
 * transaction and loads only the data it needs. A `private` builder then assembles a Notification
 * with German and English texts, using the English values as the default title and text. Article
 * publications go to subscribers who may read the wiki, excluding the updater. Approval requests
 * go to the approver, while rejections and acceptances go back to the requester. Rejections,
 * acceptances and deletions first archive the approver's earlier request notification.
 */
package de.braretix.wikiservice.notification

import de.braretix.notificationclient.NotificationProducer
import de.braretix.notificationclient.model.Notification
import de.braretix.notificationclient.model.NotificationType
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.ApprovalRequestAcceptedEvent
import de.braretix.wikiservice.model.ApprovalRequestCreatedEvent
import de.braretix.wikiservice.model.ApprovalRequestDeletedEvent
import de.braretix.wikiservice.model.ApprovalRequestRejectedEvent
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ArticleVersionPublishedEvent
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.SubscriptionRepository

import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

import tools.jackson.databind.ObjectMapper

import java.time.Instant
import java.util.Locale
import java.util.UUID

@Service
class NotificationDispatcher(
    private val notificationProducer: NotificationProducer,
    private val articleService: ArticleService,
    private val subscriptionRepository: SubscriptionRepository,
    private val authorizationService: AuthorizationService,
    private val wikiService: WikiService,
    private val profileService: ProfileService,
    private val resourceBundle: ResourceBundleMessageSource,
    private val objectMapper: ObjectMapper
) {
    @Async
    @EventListener
    @Transactional(readOnly = true)
    fun handleArticleVersionPublished(event: ArticleVersionPublishedEvent) {
        // Events flagged as silent return before any lookup, so they cost no database reads.
        if (!event.sendNotification) return

        val article = articleService.read(event.articleId)
        // Receivers are resolved before the wiki is loaded, so when nobody qualifies the method
        // returns after a single article read.
        val receivers = determineReceivers(article.wikiId, event.articleId, event.updater)
        if (receivers.isEmpty()) {
            LOG.debug("No subscribed users with read permission for article {}", event.articleId)
            return
        }

        // The wiki supplies the tenant id and the mail container name. The article itself carries
        // only the wiki id.
        val wiki = wikiService.read(article.wikiId)
        val notification = buildArticleVersionPublishedNotification(event, article, wiki, receivers)

        notificationProducer.dispatchNotification(notification)
        LOG.debug(
            "Sent notification for article version {} to {} subscribers",
            event.id,
            receivers.size
        )
    }

    @Async
    @EventListener
    @Transactional(readOnly = true)
    fun handleApprovalRequestCreated(event: ApprovalRequestCreatedEvent) {
        // A new request notifies only the approver and archives nothing.
        val notification = buildApprovalRequestCreatedNotification(event)

        notificationProducer.dispatchNotification(notification)
        LOG.debug("Sent notification for approval request creation to {}", event.approver)
    }

    @Async
    @EventListener
    @Transactional(readOnly = true)
    fun handleApprovalRequestRejected(event: ApprovalRequestRejectedEvent) {
        // This archives the approver's WIKI_APPROVAL_REQUEST_CREATED notification. Its target id
        // is the draft version id, matching `withTargetId` in the created builder. After
        // archiving, the requester is told the outcome.
        notificationProducer.archiveAllNotificationsFor(
            event.draftVersionId.toString(),
            setOf(NotificationType.WIKI_APPROVAL_REQUEST_CREATED),
            event.approver.toString()
        )

        val notification = buildApprovalRequestRejectedNotification(event)

        notificationProducer.dispatchNotification(notification)
        LOG.debug("Sent notification for approval request rejection to {}", event.approver)
    }

    @Async
    @EventListener
    @Transactional(readOnly = true)
    fun handleApprovalRequestAccepted(event: ApprovalRequestAcceptedEvent) {
        // The same archiving step as for a rejection runs before the requester is notified of the
        // acceptance.
        notificationProducer.archiveAllNotificationsFor(
            event.draftVersionId.toString(),
            setOf(NotificationType.WIKI_APPROVAL_REQUEST_CREATED),
            event.approver.toString()
        )

        val notification = buildApprovalRequestAcceptedNotification(event)

        notificationProducer.dispatchNotification(notification)
        LOG.debug("Sent notification for approval request acceptance to {}", event.approver)
    }

    @Async
    @EventListener
    @Transactional(readOnly = true)
    fun handleApprovalRequestDeleted(event: ApprovalRequestDeletedEvent) {
        // A deleted request produces no new notification. It only archives the approver's pending
        // request notification for this draft.
        notificationProducer.archiveAllNotificationsFor(
            event.draftVersionId.toString(),
            setOf(NotificationType.WIKI_APPROVAL_REQUEST_CREATED),
            event.approver.toString()
        )

        LOG.debug("Archiving notification for deleted approval request for {} to {}", event.draftVersionId, event.approver)
    }

    /**
     * The requester's name is used both inside the text and as the mail author. The title is a
     * fixed bundle message without arguments.
     */
    private fun buildApprovalRequestCreatedNotification(event: ApprovalRequestCreatedEvent): Notification {
        val localizedRequesterName = getLocalizedUserName(event.requester)
        val requesterName = localizedRequesterName.getValue(Locale.ENGLISH)

        val localizedTitle = getLocalizedApprovalRequestCreatedTitle()
        val title = localizedTitle.getValue(Locale.ENGLISH)

        val localizedText = getLocalizedApprovalRequestCreatedText(
            localizedRequesterName,
            event.draftTitle
        )
        val text = localizedText.getValue(Locale.ENGLISH)

        // The draft comes first and the currently published version second, so the receiver can
        // compare the proposed change against the live text.
        val payload = buildVersionComparePayload(event.articleId, event.draftVersionId, event.publishedVersionId)

        return Notification.builder(
            event.tenantId.id,
            APP_ID,
            title,
            text,
            NotificationType.WIKI_APPROVAL_REQUEST_CREATED
        )
            .withLocalizedTitle(localizedTitle)
            .withLocalizedText(localizedText)
            .withId(UUID.randomUUID())
            .withReceivers(setOf(event.approver.toString()))
            .withTimestamp(Instant.now())
            .withTargetId(event.draftVersionId.toString())
            .withDefaultMailContainerName(event.draftTitle)
            .withMailAuthorName(requesterName)
            .withPayload(payload)
            .build()
    }

    /**
     * The roles are reversed from the created case: the requester receives this, and the approver
     * is named as the author.
     */
    private fun buildApprovalRequestRejectedNotification(event: ApprovalRequestRejectedEvent): Notification {
        val localizedApproverName = getLocalizedUserName(event.approver)
        val approverName = localizedApproverName.getValue(Locale.ENGLISH)

        val localizedTitle = getLocalizedApprovalRequestRejectedTitle()
        val title = localizedTitle.getValue(Locale.ENGLISH)

        val localizedText = getLocalizedApprovalRequestRejectedText(
            localizedApproverName,
            event.draftTitle
        )
        val text = localizedText.getValue(Locale.ENGLISH)

        val payload = buildVersionComparePayload(event.articleId, event.draftVersionId, event.publishedVersionId)

        return Notification.builder(
            event.tenantId.id,
            APP_ID,
            title,
            text,
            NotificationType.WIKI_APPROVAL_REQUEST_REJECTED
        )
            .withLocalizedTitle(localizedTitle)
            .withLocalizedText(localizedText)
            .withId(UUID.randomUUID())
            .withReceivers(setOf(event.requester.toString()))
            .withTimestamp(Instant.now())
            .withTargetId(event.draftVersionId.toString())
            .withDefaultMailContainerName(event.draftTitle)
            .withMailAuthorName(approverName)
            .withPayload(payload)
            .build()
    }

    /**
     * This reads `event.title` rather than a draft title. The target id is still the draft version
     * id, even though the payload points at published versions.
     */
    private fun buildApprovalRequestAcceptedNotification(event: ApprovalRequestAcceptedEvent): Notification {
        val localizedApproverName = getLocalizedUserName(event.approver)
        val approverName = localizedApproverName.getValue(Locale.ENGLISH)

        val localizedTitle = getLocalizedApprovalRequestAcceptedTitle()
        val title = localizedTitle.getValue(Locale.ENGLISH)

        val localizedText = getLocalizedApprovalRequestAcceptedText(
            localizedApproverName,
            event.title
        )
        val text = localizedText.getValue(Locale.ENGLISH)

        // The newly published version comes first and the version it replaced comes second.
        val payload = buildVersionComparePayload(event.articleId, event.publishedVersionId, event.previousPublishedVersionId)

        return Notification.builder(
            event.tenantId.id,
            APP_ID,
            title,
            text,
            NotificationType.WIKI_APPROVAL_REQUEST_ACCEPTED
        )
            .withLocalizedTitle(localizedTitle)
            .withLocalizedText(localizedText)
            .withId(UUID.randomUUID())
            .withReceivers(setOf(event.requester.toString()))
            .withTimestamp(Instant.now())
            .withTargetId(event.draftVersionId.toString())
            .withDefaultMailContainerName(event.title)
            .withMailAuthorName(approverName)
            .withPayload(payload)
            .build()
    }

    // Subscribers with notifications enabled who may read the wiki, without the updater.
    private fun determineReceivers(
        wikiId: WikiId,
        articleId: ArticleId,
        updater: ProfileId
    ): Set<String> {
        // Subscriptions are looked up by the article id in the FAVORITE_WITH_NOTIFICATIONS state,
        // so favorites without notifications are skipped. `toSet` collapses duplicate subscriber
        // entries.
        val subscriberIds = subscriptionRepository
            .findByItemIdAndSubscriptionState(
                articleId.id,
                SubscriptionState.FAVORITE_WITH_NOTIFICATIONS
            )
            .map { sub -> sub.subscriber }
            .toSet()

        val subscriberProfiles = subscriberIds.map { ProfileId(it) }.toSet()

        // Read permission is checked against the whole wiki, not the individual article.
        val authorizedReceivers = authorizationService.filterUsersMayReadWiki(
            wikiId,
            subscriberProfiles
        )

        // The updater is removed after the permission filter. For example, if A, B and C
        // subscribe, C cannot read the wiki and B published the version, only A remains.
        return authorizedReceivers
            .filter { it != updater }
            .map { it.toString() }.toSet()
    }

    /**
     * Only the text is localized here. The title is the article's own title, shortened, with no
     * localized title map. The target id is the article id, not the version id.
     */
    private fun buildArticleVersionPublishedNotification(
        event: ArticleVersionPublishedEvent,
        article: Article,
        wiki: Wiki,
        receivers: Set<String>
    ): Notification {
        val localizedAuthorName = getLocalizedUserName(event.updater)
        val authorName = localizedAuthorName.getValue(Locale.ENGLISH)

        val title = truncateTitle(event.title)

        val localizedText = getLocalizedArticleVersionPublishedText(localizedAuthorName)

        val payload = buildVersionComparePayload(article.id, event.id, event.previousArticleVersionId)

        return Notification.builder(
            wiki.tenantId.id,
            APP_ID,
            title,
            localizedText.getValue(Locale.ENGLISH),
            NotificationType.WIKI_ARTICLE_VERSION_PUBLISHED
        )
            .withLocalizedText(localizedText)
            .withId(UUID.randomUUID())
            .withReceivers(receivers)
            .withTimestamp(Instant.now())
            .withTargetId(article.id.toString())
            .withDefaultMailContainerName(wiki.title)
            .withMailAuthorName(authorName)
            .withPayload(payload)
            .build()
    }

    /**
     * The profile is fetched once. When it exists, every locale maps to the same full name;
     * otherwise each locale gets its own "unknown user" message. The map always has an entry for
     * every entry in `locales`, so the `getValue` calls elsewhere cannot fail.
     */
    private fun getLocalizedUserName(user: ProfileId): Map<Locale, String> {
        val profile = profileService.findById(user)

        val fullName = profile?.fullName
        return locales.associateWith {
            fullName ?: resourceBundle.getMessage("wiki.notification.unknownUser", arrayOf(), it)
        }
    }

    /**
     * Fixed bundle message with no arguments, resolved once per locale.
     */
    private fun getLocalizedApprovalRequestCreatedTitle(): Map<Locale, String> =
        locales.associateWith {
            resourceBundle.getMessage(
                "wiki.notification.approvalRequest.created.title",
                arrayOf(),
                it
            )
        }

    private fun getLocalizedApprovalRequestCreatedText(
        requesterName: Map<Locale, String>,
        articleTitle: String
    ): Map<Locale, String> =
        locales.associateWith {
            // Argument order matters for the message pattern: position 0 is the requester's name
            // and position 1 is the article title. The name is taken for the same locale, so the
            // German text gets the German fallback for unknown users.
            resourceBundle.getMessage(
                "wiki.notification.approvalRequest.created.text",
                arrayOf(requesterName.getValue(it), articleTitle),
                it
            )
        }

    /**
     * Fixed title without arguments, one entry per locale.
     */
    private fun getLocalizedApprovalRequestRejectedTitle(): Map<Locale, String> =
        locales.associateWith { resourceBundle.getMessage("wiki.notification.approvalRequest.rejected.title", arrayOf(), it) }

    private fun getLocalizedApprovalRequestRejectedText(
        approverName: Map<Locale, String>,
        articleTitle: String
    ): Map<Locale, String> =
        locales.associateWith {
            // Position 0 is the approver's name for this locale and position 1 is the article
            // title.
            resourceBundle.getMessage(
                "wiki.notification.approvalRequest.rejected.text",
                arrayOf(approverName.getValue(it), articleTitle),
                it
            )
        }

    /**
     * Fixed title without arguments, one entry per locale.
     */
    private fun getLocalizedApprovalRequestAcceptedTitle(): Map<Locale, String> =
        locales.associateWith { resourceBundle.getMessage("wiki.notification.approvalRequest.accepted.title", arrayOf(), it) }

    private fun getLocalizedApprovalRequestAcceptedText(
        approverName: Map<Locale, String>,
        articleTitle: String
    ): Map<Locale, String> =
        locales.associateWith {
            // Arguments follow the same layout as the rejected text: the approver's name first,
            // then the article title.
            resourceBundle.getMessage(
                "wiki.notification.approvalRequest.accepted.text",
                arrayOf(approverName.getValue(it), articleTitle),
                it
            )
        }

    private fun getLocalizedArticleVersionPublishedText(authorName: Map<Locale, String>): Map<Locale, String> =
        locales.associateWith {
            // The only argument is the author's name for this locale. The article title travels
            // separately as the notification title.
            resourceBundle.getMessage(
                "wiki.notification.articleVersionPublished.text",
                arrayOf(authorName.getValue(it)),
                it
            )
        }

    /**
     * The payload is a JSON object with three string fields: articleId, firstVersionId and
     * secondVersionId. Callers choose which version is first and which is second.
     * `secondVersionId` is passed as null when there is no second version.
     */
    private fun buildVersionComparePayload(articleId: ArticleId, firstVersionId: ArticleVersionId,
                                            secondVersionId: ArticleVersionId?): String =
        objectMapper.writeValueAsString(mapOf(
            "articleId" to articleId.toString(),
            "firstVersionId" to firstVersionId.toString(),
            "secondVersionId" to secondVersionId?.toString()
        ))

    companion object {
        // Truncated titles come out at exactly this length: 147 characters of the title plus the
        // three-character ellipsis.
        private const val MAX_NOTIFICATION_TITLE_LENGTH = 150
        // These locales are the keys of every localized map, and each one costs a bundle lookup
        // per message. `Locale.ENGLISH` must stay in the list, because the default title, text and
        // author name are read with `getValue(Locale.ENGLISH)`.
        private val locales = listOf(Locale.GERMAN, Locale.ENGLISH)
        private val LOG = LoggerFactory.getLogger(NotificationDispatcher::class.java)
        // Passed as the application id to every notification built here.
        private const val APP_ID = "wiki"

        private fun truncateTitle(title: String): String {
            // A title of exactly 150 characters is returned unchanged.
            if (title.length <= MAX_NOTIFICATION_TITLE_LENGTH) return title

            val ellipsis = "..."
            // For example, a 200-character title becomes its first 147 characters plus "...",
            // which is 150 in total. Length is counted in UTF-16 chars.
            return title.take(MAX_NOTIFICATION_TITLE_LENGTH - ellipsis.length) + ellipsis
        }
    }
}
