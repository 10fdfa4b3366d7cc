// Stand-in for the company library de.braretix.notificationclient (not served by any registry): see the README.
package de.braretix.notificationclient

import de.braretix.notificationclient.model.Notification
import de.braretix.notificationclient.model.NotificationType

/** Hands notifications to the notification service, fire-and-forget. */
interface NotificationProducer {

    fun dispatchNotification(notification: Notification)

    /** Archives the notifications of [types] about [targetId] that [receiver] (e.g. `PROFILE,42`) has. */
    fun archiveAllNotificationsFor(targetId: String, types: Set<NotificationType>, receiver: String)
}
