// Stand-in for the company library de.braretix.notificationclient (not served by any registry): see the README.
package de.braretix.notificationclient

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.notificationclient.model.Notification
import de.braretix.notificationclient.model.NotificationType
import org.apache.kafka.clients.producer.ProducerRecord
import org.slf4j.LoggerFactory
import tools.jackson.databind.json.JsonMapper

/**
 * Writes JSON commands to [TOPIC]: `{"action":"DISPATCH","notification":{...}}` and
 * `{"action":"ARCHIVE","targetId":..,"types":[..],"receiver":..}`. Both are keyed by the target id (the notification
 * id when there is none), so a dispatch and a later archive of the same target stay in order.
 */
class NotificationKafkaProducer(private val producer: KafkaCleaningProducer<String, String>) : NotificationProducer {

    override fun dispatchNotification(notification: Notification) {
        val body = linkedMapOf(
            "id" to notification.id.toString(),
            "tenantId" to notification.tenantId.toString(),
            "appId" to notification.appId,
            "type" to notification.type.name,
            "title" to notification.title,
            "text" to notification.text,
            "localizedTitle" to notification.localizedTitle.mapKeys { it.key.toLanguageTag() },
            "localizedText" to notification.localizedText.mapKeys { it.key.toLanguageTag() },
            "receivers" to notification.receivers.toList(),
            "timestamp" to notification.timestamp.toString(),
            "targetId" to notification.targetId,
            "defaultMailContainerName" to notification.defaultMailContainerName,
            "mailAuthorName" to notification.mailAuthorName,
            "payload" to notification.payload,
        )
        send(notification.targetId ?: notification.id.toString(), mapOf("action" to "DISPATCH", "notification" to body))
    }

    override fun archiveAllNotificationsFor(targetId: String, types: Set<NotificationType>, receiver: String) {
        send(
            targetId,
            linkedMapOf(
                "action" to "ARCHIVE",
                "targetId" to targetId,
                "types" to types.map { it.name },
                "receiver" to receiver,
            ),
        )
    }

    private fun send(key: String, command: Map<String, Any?>) {
        producer.send(ProducerRecord(TOPIC, key, MAPPER.writeValueAsString(command))) { _, e ->
            if (e != null) LOG.error("Could not send notification command for {}", key, e)
        }
    }

    companion object {
        const val TOPIC = "just.notifications"
        private val MAPPER = JsonMapper.builder().build()
        private val LOG = LoggerFactory.getLogger(NotificationKafkaProducer::class.java)
    }
}
