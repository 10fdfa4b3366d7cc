// Stand-in for the company library de.braretix.notificationclient (not served by any registry): see the README.
package de.braretix.notificationclient.model

import java.time.Instant
import java.util.Locale
import java.util.UUID

/**
 * A notification for the notification service. [title] and [text] are the defaults; the localized maps override them
 * per locale. [receivers] are profile role strings such as `PROFILE,42`; [payload] is app-specific JSON text.
 */
class Notification private constructor(
    val tenantId: UUID,
    val appId: String,
    val title: String,
    val text: String,
    val type: NotificationType,
    val id: UUID,
    val localizedTitle: Map<Locale, String>,
    val localizedText: Map<Locale, String>,
    val receivers: Set<String>,
    val timestamp: Instant,
    val targetId: String?,
    val defaultMailContainerName: String?,
    val mailAuthorName: String?,
    val payload: String?,
) {

    class Builder internal constructor(
        private val tenantId: UUID,
        private val appId: String,
        private val title: String,
        private val text: String,
        private val type: NotificationType,
    ) {
        private var id: UUID = UUID.randomUUID()
        private var localizedTitle: Map<Locale, String> = emptyMap()
        private var localizedText: Map<Locale, String> = emptyMap()
        private var receivers: Set<String> = emptySet()
        private var timestamp: Instant? = null
        private var targetId: String? = null
        private var defaultMailContainerName: String? = null
        private var mailAuthorName: String? = null
        private var payload: String? = null

        fun withId(id: UUID) = apply { this.id = id }
        fun withLocalizedTitle(localizedTitle: Map<Locale, String>) = apply { this.localizedTitle = localizedTitle.toMap() }
        fun withLocalizedText(localizedText: Map<Locale, String>) = apply { this.localizedText = localizedText.toMap() }
        fun withReceivers(receivers: Set<String>) = apply { this.receivers = receivers.toSet() }
        fun withTimestamp(timestamp: Instant) = apply { this.timestamp = timestamp }
        fun withTargetId(targetId: String) = apply { this.targetId = targetId }
        fun withDefaultMailContainerName(name: String) = apply { this.defaultMailContainerName = name }
        fun withMailAuthorName(name: String) = apply { this.mailAuthorName = name }
        fun withPayload(payload: String) = apply { this.payload = payload }

        fun build(): Notification = Notification(
            tenantId, appId, title, text, type, id, localizedTitle, localizedText, receivers,
            timestamp ?: Instant.now(), targetId, defaultMailContainerName, mailAuthorName, payload,
        )
    }

    companion object {
        @JvmStatic
        fun builder(tenantId: UUID, appId: String, title: String, text: String, type: NotificationType): Builder =
            Builder(tenantId, appId, title, text, type)
    }
}
