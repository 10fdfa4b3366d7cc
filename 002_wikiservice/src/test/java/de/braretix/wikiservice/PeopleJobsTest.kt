package de.braretix.wikiservice

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.wikiservice.PeopleJobsKit.LIST
import de.braretix.wikiservice.PeopleJobsKit.MAP
import de.braretix.wikiservice.PeopleJobsKit.PM_CONTENT
import de.braretix.wikiservice.PeopleJobsKit.eventually
import de.braretix.wikiservice.PeopleJobsKit.freshProfileId
import de.braretix.wikiservice.PeopleJobsKit.status
import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.business.UserGroupMemberService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.monitoring.UserGroupMembershipChecksumHealthIndicator
import de.braretix.wikiservice.persistence.UserGroupMemberRepository
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.health.contributor.Status
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.web.client.RestClient

/**
 * The people jobs: profiles (J36), tenant deletions (J37), user groups (J38) and memberships (J39) read from Kafka,
 * the purge of old deletions (J46) and the membership checksum health check (J50).
 */
class PeopleJobsTest : JobTest() {

    @Value("\${spring.embedded.kafka.brokers}")
    private lateinit var brokers: String

    @Autowired
    private lateinit var wikiService: WikiService

    @Autowired
    private lateinit var deletionService: DeletionService

    @Autowired
    private lateinit var jdbc: JdbcTemplate

    @Autowired
    private lateinit var userGroupMemberRepository: UserGroupMemberRepository

    @Autowired
    private lateinit var userGroupMemberService: UserGroupMemberService

    @Autowired
    private lateinit var membershipChecksum: UserGroupMembershipChecksumHealthIndicator

    private val feed get() = KafkaFeed.of(brokers)

    @BeforeEach
    fun owner() {
        if (ownerSent) return
        feed.tenantMember(MEMBERS, TENANT, OWNER, "Olga", "Owner")
        ownerSent = true
    }

    @Test
    fun `J36 profile updates are stored and a deleted profile loses its permissions`() {
        val pia = freshProfileId()
        feed.profile(pia, "Pia", "Alt")
        feed.membership(MEMBERS, pia)
        val wiki = ownerWiki()

        eventually { setPermissions(wiki, "PROFILE,$pia" to "READER") }
        feed.profile(pia, "Pia", "Neu")
        eventually { assertThat(grantees(wiki)).containsEntry("PROFILE,$pia", "Pia Neu") }

        feed.profile(pia, "Pia", "Neu", deleted = true)
        eventually { assertThat(grantees(wiki)).containsOnlyKeys("PROFILE,$OWNER") }
    }

    @Test
    fun `J38 user groups are stored and a deleted group loses its permissions`() {
        val group = UUID.randomUUID()
        feed.group(group, TENANT, "Redaktion")
        val wiki = ownerWiki()

        eventually { setPermissions(wiki, "USER_GROUP,$group" to "WRITER") }
        feed.group(group, TENANT, "Redaktion Nord")
        eventually { assertThat(grantees(wiki)).containsEntry("USER_GROUP,$group", "Redaktion Nord") }

        feed.deleteGroup(group)
        eventually { assertThat(grantees(wiki)).containsOnlyKeys("PROFILE,$OWNER") }
    }

    @Test
    fun `J39 memberships are stored and removed - a manager group's members become approvers`() {
        val group = UUID.randomUUID()
        val mona = freshProfileId()
        feed.group(group, TENANT, "Leitung")
        feed.profile(mona, "Mona", "Mitglied")
        val wiki = ownerWiki()
        eventually { setPermissions(wiki, "USER_GROUP,$group" to "MANAGER") }
        api(OWNER).put().uri("/api/wikis/{id}/approvalProcessSettings", "WIKI_WIKI,$wiki")
            .contentType(MediaType.APPLICATION_JSON)
            .body(mapOf("approvalProcessEnabled" to true, "writersMayApprove" to false))
            .retrieve().toBodilessEntity()
        assertThat(approvers(wiki)).containsExactly(OWNER)

        feed.membership(group, mona)
        eventually { assertThat(approvers(wiki)).containsExactlyInAnyOrder(OWNER, mona) }

        feed.membership(group, mona, member = false)
        eventually { assertThat(approvers(wiki)).containsExactly(OWNER) }
    }

    @Test
    fun `J37 a tenant's tombstone deletes its wikis and only its wikis`() {
        val (otherTenant, otherOwner) = otherTenantWithMember()
        val otherWiki = eventually { createWiki(api(otherOwner, otherTenant)) }
        val article = createArticle(api(otherOwner, otherTenant), otherWiki)
        val ownWiki = ownerWiki()

        feed.deleteTenant(otherTenant, Instant.now())

        eventually { assertThat(wikiService.findWikisByTenant(TenantId(otherTenant))).isEmpty() }
        assertThat(status(api(otherOwner, otherTenant).get().uri("/api/articles/{id}", "WIKI_ARTICLE,$article")))
            .isEqualTo(404)
        assertThat(status(api(OWNER).get().uri("/api/wikis/{id}", "WIKI_WIKI,$ownWiki"))).isEqualTo(200)
    }

    @Test
    fun `J46 content deleted longer ago than the maximum age is purged, newer deletions stay`() {
        // a tenant deleted three days ago: its wiki and article carry a deletion of that time
        val (oldTenant, oldOwner) = otherTenantWithMember()
        val oldWiki = eventually { createWiki(api(oldOwner, oldTenant)) }
        val oldArticle = createArticle(api(oldOwner, oldTenant), oldWiki)
        feed.deleteTenant(oldTenant, Instant.now().minus(Duration.ofDays(3)))
        eventually { assertThat(wikiService.findWikisByTenant(TenantId(oldTenant))).isEmpty() }
        // an article deleted just now
        val newArticle = createArticle(api(OWNER), ownerWiki())
        api(OWNER).delete().uri("/api/articles/{id}", "WIKI_ARTICLE,$newArticle").retrieve().toBodilessEntity()

        deletionService.removeOldDeletions(Duration.ofDays(2).toSeconds())

        assertThat(rows("wiki", oldWiki)).isZero()
        assertThat(rows("article", oldArticle)).isZero()
        assertThat(rows("article", newArticle)).isOne()
        assertThat(jdbc.queryForObject("select count(*) from deletion where item_id = ?", Long::class.java, UUID.fromString(newArticle)))
            .isOne()
    }

    @Test
    fun `J50 the membership checksum check is up when people holds the stored memberships`() {
        val stored = userGroupMemberRepository.findAll().map { mapOf("groupId" to it.groupId.toString(), "profileId" to it.profileId) }
        val peopleChecksum = RestClient.create("http://localhost:${standIns.port}").put()
            .uri("/people/internal/userGroupMemberships")
            .contentType(MediaType.APPLICATION_JSON)
            .body(stored)
            .retrieve().body(String::class.java).orEmpty()

        assertThat(userGroupMemberService.getUserGroupMembershipChecksum()).isEqualTo(peopleChecksum)
        val health = membershipChecksum.health(true)!!
        assertThat(health.status).isEqualTo(Status.UP)
        assertThat(health.details).containsKey("Synchronized")
    }

    /** A new tenant with a new profile in it (through a user group of that tenant): tenant and profile id. */
    private fun otherTenantWithMember(): Pair<UUID, Long> {
        val tenant = UUID.randomUUID()
        val owner = freshProfileId()
        feed.tenantMember(UUID.randomUUID(), tenant, owner, "Tom", "Tenant")
        return tenant to owner
    }

    private fun ownerWiki(): String = eventually { createWiki(api(OWNER)) }

    private fun createWiki(client: RestClient): String =
        client.post().uri("/api/wikis")
            .contentType(MediaType.APPLICATION_JSON)
            .body(mapOf("title" to "People ${UUID.randomUUID()}", "description" to "Wiki of the people jobs", "coverImageDocumentId" to null))
            .retrieve().body(MAP)!!["id"] as String

    private fun createArticle(client: RestClient, wiki: String): String =
        client.post().uri("/api/articles")
            .contentType(MediaType.APPLICATION_JSON)
            .body(
                mapOf(
                    "parentId" to "WIKI_WIKI,$wiki", "title" to "Article", "content" to PM_CONTENT,
                    "textContent" to "Text", "isDraft" to false,
                ),
            )
            .retrieve().body(MAP)!!["id"] as String

    /** Sets the owner as manager and [grant] (grantee id to type) as the wiki's permissions. */
    private fun setPermissions(wiki: String, grant: Pair<String, String>) {
        api(OWNER).put().uri("/api/wikis/{id}/permissions", "WIKI_WIKI,$wiki")
            .contentType(MediaType.APPLICATION_JSON)
            .body(listOf(mapOf("granteeId" to "PROFILE,$OWNER", "type" to "MANAGER"), mapOf("granteeId" to grant.first, "type" to grant.second)))
            .retrieve().toBodilessEntity()
    }

    /** Grantee id to grantee name of the wiki's permissions. */
    private fun grantees(wiki: String): Map<String, String> =
        api(OWNER).get().uri("/api/wikis/{id}/permissions", "WIKI_WIKI,$wiki").retrieve().body(LIST)!!
            .map { it["grantee"] as Map<*, *> }
            .associate { it["id"] as String to it["name"] as String }

    private fun approvers(wiki: String): List<Long> =
        api(OWNER).get().uri("/api/wikis/{id}/approvers", "WIKI_WIKI,$wiki").retrieve().body(LIST)!!
            .map { it["profileId"].toString().toLong() }

    private fun rows(table: String, id: String): Long =
        jdbc.queryForObject("select count(*) from $table where id = ?", Long::class.java, UUID.fromString(id))!!

    companion object {
        /** The group that makes the profiles of this class members of TENANT. */
        private val MEMBERS: UUID = UUID.randomUUID()
        private val OWNER = freshProfileId()

        @Volatile
        private var ownerSent = false
    }
}

/** What both test classes of the people and approval jobs use. */
internal object PeopleJobsKit {
    val MAP = object : ParameterizedTypeReference<Map<String, Any?>>() {}
    val LIST = object : ParameterizedTypeReference<List<Map<String, Any?>>>() {}

    const val PM_CONTENT = """{"type":"doc","content":[{"type":"paragraph","content":[{"type":"text","text":"Text"}]}]}"""

    /** A profile id no other test uses (profiles are kept in the database between runs). */
    fun freshProfileId(): Long = 1_000_000L + Random.nextLong(1_000_000_000_000L)

    /** Retries [block] until it passes, for at most [timeout]. */
    fun <T> eventually(timeout: Duration = Duration.ofSeconds(20), block: () -> T): T {
        val end = System.nanoTime() + timeout.toNanos()
        while (true) {
            try {
                return block()
            } catch (e: Throwable) {
                if (System.nanoTime() > end) throw e
                Thread.sleep(250)
            }
        }
    }

    fun status(request: RestClient.RequestHeadersSpec<*>): Int = request.exchange { _, response -> response.statusCode.value() }!!
}

/**
 * Writes the records of the people and tenant services to the embedded broker and reads topics from their start.
 * Keys and values as the service's consumers read them (the key deserializers, serdes and models in the kafka package).
 */
internal class KafkaFeed private constructor(private val brokers: String) {

    private val producer = KafkaProducer(
        mapOf<String, Any>(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to brokers, ProducerConfig.ACKS_CONFIG to "all"),
        StringSerializer(),
        StringSerializer(),
    )

    fun send(topic: String, key: String, value: String?, timestamp: Instant? = null) {
        producer.send(ProducerRecord(topic, null, timestamp?.toEpochMilli(), key, value)).get()
    }

    fun profile(id: Long, firstName: String, lastName: String, deleted: Boolean = false) = send(
        "just.persons",
        "PROFILE,$id",
        JSON.writeValueAsString(
            mapOf(
                "id" to id.toString(), "email" to "$id@example.org", "fullName" to "$firstName $lastName",
                "firstName" to firstName, "lastName" to lastName, "profileHash" to null,
                "imageUrl" to "https://images.example.org/original/$id.png",
                "active" to !deleted, "blocked" to false, "deleted" to deleted,
            ),
        ),
    )

    fun group(id: UUID, tenant: UUID, name: String) = send(
        "just.people.userGroup",
        "USER_GROUP,$id",
        JSON.writeValueAsString(
            mapOf("groupId" to "USER_GROUP,$id", "name" to name, "tenantId" to "TENANT,$tenant", "isAllTenantUsersGroup" to false),
        ),
    )

    fun deleteGroup(id: UUID) = send("just.people.userGroup", "USER_GROUP,$id", null)

    fun membership(group: UUID, profile: Long, member: Boolean = true) =
        send("just.people.userGroupMembers", "USER_GROUP,$group@PROFILE,$profile", member.toString())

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
        val JSON = ObjectMapper()
        private val feeds = ConcurrentHashMap<String, KafkaFeed>()

        fun of(brokers: String): KafkaFeed = feeds.computeIfAbsent(brokers, ::KafkaFeed)
    }
}
