// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.rest

import de.braretix.kafka.client.RepeatingThread
import de.braretix.permission.client.kafka.PermissionTopics
import de.braretix.permission.client.model.Role
import java.time.Duration
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.slf4j.LoggerFactory
import tools.jackson.databind.json.JsonMapper

/**
 * The state of the stand-in permission service: it reads the permission topics the wiki writes and the user groups
 * and memberships of the people service from the beginning, with a consumer group of its own, and remembers up to
 * which offset it has processed each partition.
 */
class PermissionStore internal constructor(private val bootstrapServers: String) : AutoCloseable {

    private val items = ConcurrentHashMap<String, String>()
    private val assignments = ConcurrentHashMap<String, Set<Role>>()
    private val grants = ConcurrentHashMap<String, Map<String, Set<String>>>()
    private val groupMembers = ConcurrentHashMap<UUID, MutableSet<Long>>()
    private val groupTenants = ConcurrentHashMap<UUID, UUID>()
    private val processed = ConcurrentHashMap<TopicPartition, Long>()

    @Volatile
    private var thread: RepeatingThread? = null

    internal fun start() {
        if (bootstrapServers.isBlank()) {
            LOG.warn("No Kafka bootstrap servers: the stand-in permission service knows only its settings")
            return
        }
        val consumer = KafkaConsumer(
            Properties().apply {
                put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
                put(ConsumerConfig.GROUP_ID_CONFIG, "stubs.permission-service.${UUID.randomUUID()}")
                put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
                put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")
                // finds topics created after the start quickly
                put(ConsumerConfig.METADATA_MAX_AGE_CONFIG, "5000")
            },
            StringDeserializer(),
            StringDeserializer(),
        )
        consumer.subscribe(TOPICS)
        thread = RepeatingThread("stubs-permission-service") { consumer.poll(POLL_TIMEOUT).forEach(::process) }
            .onException {
                LOG.error("Reading the permission topics failed", it)
                Thread.sleep(1000)
            }
            .onFinish { consumer.close() }
    }

    override fun close() {
        thread?.cancel()
    }

    internal fun hasProcessed(partition: TopicPartition, offset: Long): Boolean = (processed[partition] ?: 0L) > offset

    internal fun isItem(itemId: String): Boolean = items.containsKey(itemId)

    internal fun parentOf(itemId: String): String? = items[itemId]?.ifEmpty { null }

    /** The grantee roles holding the item role [role] (`<NAME>@<item id>`). */
    internal fun holders(role: String): Set<Role> = assignments[role].orEmpty()

    /** Role name → the role names granting it, for items of [itemType], as the published config defines them. */
    internal fun grants(itemType: String): Map<String, Set<String>>? = grants[itemType]

    internal fun groupsOf(profileId: Long): Set<UUID> = groupMembers.filterValues { profileId in it }.keys

    internal fun isGroup(groupId: UUID): Boolean = groupTenants.containsKey(groupId) || groupMembers[groupId].orEmpty().isNotEmpty()

    internal fun tenantOfGroup(groupId: UUID): UUID? = groupTenants[groupId]

    /** Tenants that user groups belong to or that are parents of items. */
    internal fun knownTenants(): Set<UUID> =
        groupTenants.values.toSet() + items.values.mapNotNull { uuidOf(it, Role.TENANT) }

    private fun process(record: ConsumerRecord<String?, String?>) {
        val key = record.key()
        try {
            if (key != null) apply(record.topic(), key, record.value())
        } catch (e: RuntimeException) {
            LOG.warn("Skipped {} record {}: {}", record.topic(), key, e.toString())
        }
        processed[TopicPartition(record.topic(), record.partition())] = record.offset() + 1
    }

    private fun apply(topic: String, key: String, value: String?) {
        when (topic) {
            PermissionTopics.ITEMS -> if (value == null) items.remove(key) else items[key] = value
            PermissionTopics.ROLE_ASSIGNMENTS ->
                if (value == null) {
                    assignments.remove(key)
                } else {
                    assignments[Role.create(key).asString()] = MAPPER.readValue(value, List::class.java).map { Role.create(it.toString()) }.toSet()
                }
            PermissionTopics.CONFIG -> if (value == null) grants.remove(key) else grants[key] = parseGrants(key, value)
            USER_GROUPS_TOPIC -> {
                val groupId = requireNotNull(uuidOf(key, Role.USER_GROUP)) { "not a user group id" }
                val tenantId = value?.let { uuidOf(MAPPER.readValue(it, Map::class.java)["tenantId"].toString(), Role.TENANT) }
                if (tenantId == null) groupTenants.remove(groupId) else groupTenants[groupId] = tenantId
            }
            USER_GROUP_MEMBERS_TOPIC -> {
                val groupId = requireNotNull(uuidOf(key.substringBefore('@'), Role.USER_GROUP)) { "not a membership key" }
                val profileId = Role.create(key.substringAfter('@')).takeIf { it.isProfileRole() }?.asString()?.substringAfter(',')?.toLong()
                    ?: throw IllegalArgumentException("not a membership key")
                if (value.toBoolean()) {
                    groupMembers.computeIfAbsent(groupId) { ConcurrentHashMap.newKeySet() }.add(profileId)
                } else {
                    groupMembers[groupId]?.remove(profileId)
                }
            }
        }
    }

    /** Reads a config of the form `{"<role name>": ["<granting role name>", ...], ...}`; other entries are ignored. */
    private fun parseGrants(itemType: String, json: String): Map<String, Set<String>> {
        val parsed = (MAPPER.readValue(json, Map::class.java) as Map<*, *>)
            .filter { (_, v) -> v is List<*> && v.all { it is String } }
            .map { (k, v) -> k.toString() to (v as List<*>).map { it.toString() }.toSet() }
            .toMap()
        if (parsed.isEmpty()) LOG.info("The permission config of {} names no roles; the default rights apply", itemType)
        return parsed
    }

    internal companion object {
        const val USER_GROUPS_TOPIC = "just.people.userGroup"
        const val USER_GROUP_MEMBERS_TOPIC = "just.people.userGroupMembers"
        private val TOPICS = listOf(
            PermissionTopics.ITEMS, PermissionTopics.ROLE_ASSIGNMENTS, PermissionTopics.CONFIG,
            USER_GROUPS_TOPIC, USER_GROUP_MEMBERS_TOPIC,
        )
        private val POLL_TIMEOUT: Duration = Duration.ofMillis(200)
        private val MAPPER = JsonMapper.builder().build()
        private val LOG = LoggerFactory.getLogger(PermissionStore::class.java)

        /** The UUID of `<type>,<uuid>` or of a bare `<uuid>`, else null. */
        fun uuidOf(id: String, type: String): UUID? =
            if (',' in id && id.substringBefore(',') != type) null else Role.uuidOrNull(id.substringAfter(','))
    }
}
