// Stand-in for the people service (can't be had here): see the README.
package de.braretix.stubs.server

import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.errors.WakeupException
import org.apache.kafka.common.serialization.StringDeserializer

/**
 * Holds user-group memberships, given by `PUT` (the whole set) and/or read from the Kafka topic
 * `just.people.userGroupMembers` when [bootstrapServers] is given, and answers their checksum: the MD5 hex of the
 * sorted lines `<group uuid>:<profile id>` joined by `\n`, or an empty text when it holds none.
 */
internal class PeopleStandIn(bootstrapServers: String?) : AutoCloseable {

    /** The memberships as lines `<group uuid>:<profile id>`. */
    private val memberships = ConcurrentHashMap.newKeySet<String>()
    private val consumer = bootstrapServers?.takeIf { it.isNotBlank() }?.let(::consume)

    val routes: Map<String, Route> = mapOf(
        "GET /internal/userGroupMemberships/checksum" to { call -> call.text(checksum()) },
        "GET /internal/userGroupMemberships" to { call -> call.json(memberships.sorted().map { mapOf("groupId" to it.substringBefore(':'), "profileId" to it.substringAfter(':').toLong()) }) },
        "PUT /internal/userGroupMemberships" to ::put,
    )

    /** Body: a JSON list of `{"groupId":"<uuid>","profileId":<n>}`, which replaces the held memberships. */
    private fun put(call: Call) {
        val given = call.readJson().asList().map { it.asMap() }.map { line(it["groupId"].toString(), it["profileId"].toString()) }
        synchronized(memberships) {
            memberships.clear()
            memberships.addAll(given)
        }
        call.text(checksum())
    }

    private fun checksum(): String {
        val lines = memberships.sorted().ifEmpty { return "" }
        return MessageDigest.getInstance("MD5").digest(lines.joinToString("\n").toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun line(groupId: String, profileId: String) = "${UUID.fromString(groupId.removePrefix("USER_GROUP,"))}:${profileId.removePrefix("PROFILE,").toLong()}"

    /** Reads the topic from its start: key `USER_GROUP,<uuid>@PROFILE,<n>`, value "true" = member, anything else not. */
    private fun consume(bootstrapServers: String): AutoCloseable {
        val consumer = KafkaConsumer(
            mapOf<String, Any>(
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to bootstrapServers,
                ConsumerConfig.GROUP_ID_CONFIG to "people-stand-in-${UUID.randomUUID()}",
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest",
            ),
            StringDeserializer(), StringDeserializer(),
        )
        val thread = Thread({
            try {
                consumer.subscribe(listOf(TOPIC))
                while (true) consumer.poll(Duration.ofSeconds(1)).forEach { record ->
                    runCatching { line(record.key().substringBefore('@'), record.key().substringAfter('@')) }
                        .onSuccess { if (record.value() == "true") memberships.add(it) else memberships.remove(it) }
                        .onFailure { System.err.println("people stand-in: skipping the record with key ${record.key()}: $it") }
                }
            } catch (_: WakeupException) {
            } finally {
                consumer.close()
            }
        }, "people-stand-in-consumer").apply { isDaemon = true; start() }
        return AutoCloseable { consumer.wakeup(); thread.join(10_000) }
    }

    override fun close() {
        consumer?.close()
    }

    companion object {
        const val TOPIC = "just.people.userGroupMembers"
    }
}
