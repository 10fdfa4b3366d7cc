package de.braretix.wikiservice

import com.fasterxml.jackson.databind.ObjectMapper
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer

/**
 * Writes the records of the people and tenant services to the embedded broker and reads topics from their start.
 * Keys and values as the service's consumers read them (the key deserializers, serdes and models in the kafka package).
 */
class KafkaFeed private constructor(private val brokers: String, private val json: ObjectMapper) {

    private val producer = KafkaProducer(
        mapOf<String, Any>(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to brokers, ProducerConfig.ACKS_CONFIG to "all"),
        StringSerializer(),
        StringSerializer(),
    )

    /** Sends a record, created at [timestamp] if given, and returns its offset; [tombstoneFirst] puts a tombstone of [key] before it in one batch. */
    fun send(topic: String, key: String, value: String?, timestamp: Instant? = null, tombstoneFirst: Boolean = false): Long {
        if (tombstoneFirst) producer.send(ProducerRecord(topic, key, null))
        return producer.send(ProducerRecord(topic, null, timestamp?.toEpochMilli(), key, value)).get().offset()
    }

    fun profile(id: Long, firstName: String, lastName: String, deleted: Boolean = false, tombstoneFirst: Boolean = false) = send(
        "just.persons",
        "PROFILE,$id",
        json.writeValueAsString(
            mapOf(
                "id" to id.toString(), "email" to "$id@example.org", "fullName" to "$firstName $lastName",
                "firstName" to firstName, "lastName" to lastName, "profileHash" to null,
                "imageUrl" to "https://images.example.org/original/$id.png",
                "active" to !deleted, "blocked" to false, "deleted" to deleted,
            ),
        ),
        tombstoneFirst = tombstoneFirst,
    )

    fun group(id: UUID, tenant: UUID, name: String) = send(
        "just.people.userGroup",
        "USER_GROUP,$id",
        json.writeValueAsString(
            mapOf("groupId" to "USER_GROUP,$id", "name" to name, "tenantId" to "TENANT,$tenant", "isAllTenantUsersGroup" to false),
        ),
    )

    fun deleteGroup(id: UUID) = send("just.people.userGroup", "USER_GROUP,$id", null)

    fun membership(group: UUID, profile: Long, member: Boolean = true) =
        send("just.people.userGroupMembers", "USER_GROUP,$group@PROFILE,$profile", member.toString())

    /** The tenant record as the admin service writes it: its DeepL key, its LLM settings on the OpenAI stand-in. */
    fun tenant(tenant: UUID, deeplKey: String) = send(
        "just.tenants",
        "TENANT,$tenant",
        json.writeValueAsString(
            mapOf(
                "id" to "TENANT,$tenant", "name" to "Tenant $tenant", "deeplKey" to deeplKey,
                "llmSettings" to mapOf("url" to "http://localhost:${JobTest.standIns.port}/openai/v1", "apiKey" to "sk-test", "model" to "stand-in"),
            ),
        ),
    )

    /** The tenant service's tombstone of a deleted tenant, created at [at]. */
    fun deleteTenant(tenant: UUID, at: Instant) = send("just.tenants", "TENANT,$tenant", null, at)

    /** A profile that belongs to [tenant] through [group] (the permission stand-in learns it from the same topics). */
    fun tenantMember(group: UUID, tenant: UUID, profile: Long, firstName: String, lastName: String) {
        group(group, tenant, "Members of $tenant")
        profile(profile, firstName, lastName)
        membership(group, profile)
    }

    /** Reads [topic] from its start until [pick] finds something in the records read so far. */
    fun <T : Any> await(topic: String, timeout: Duration = Duration.ofSeconds(20), pick: (List<ConsumerRecord<String, String?>>) -> T?): T {
        val consumer = KafkaConsumer<String, String?>(
            mapOf<String, Any>(
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to brokers,
                ConsumerConfig.GROUP_ID_CONFIG to "job-test-${UUID.randomUUID()}",
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest",
            ),
            StringDeserializer(),
            StringDeserializer(),
        )
        consumer.use {
            it.subscribe(listOf(topic))
            val records = mutableListOf<ConsumerRecord<String, String?>>()
            val end = System.nanoTime() + timeout.toNanos()
            while (System.nanoTime() < end) {
                records += it.poll(Duration.ofMillis(500))
                pick(records)?.let { found -> return found }
            }
            throw AssertionError("Nothing expected found on $topic within $timeout in ${records.size} records")
        }
    }

    companion object {
        private val feeds = ConcurrentHashMap<String, KafkaFeed>()

        fun of(brokers: String, json: ObjectMapper): KafkaFeed = feeds.computeIfAbsent(brokers) { KafkaFeed(it, json) }
    }
}
