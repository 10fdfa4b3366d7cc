package de.braretix.wikiservice

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.permission.client.kafka.PermissionTopics
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector
import de.braretix.wikiservice.business.ArticleHeadingMigration
import de.braretix.wikiservice.business.ArticleHeadingMigrationHealthIndicator
import de.braretix.wikiservice.business.DriveFileMigrationService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.model.ProfileId
import java.sql.Timestamp
import java.time.Duration
import java.util.UUID
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.AdminClientConfig
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.config.ConfigResource
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.SpringApplication
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.boot.health.contributor.Status
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.web.client.RestClient
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * J31, J32, J35 (the /internal jobs) and J47–J49 (the migrations and topics of the start), on this run's wiki and
 * articles, the embedded Kafka topics and the permission stand-in.
 */
class InternalJobsTest : JobTest() {

    @Value("\${spring.embedded.kafka.brokers}")
    private lateinit var brokers: String

    @Autowired
    private lateinit var profileService: ProfileService

    @Autowired
    private lateinit var jdbc: JdbcTemplate

    @Autowired
    private lateinit var permissionRequestConnector: PermissionRequestConnector

    @Autowired
    private lateinit var articleHeadingMigration: ArticleHeadingMigration

    @Autowired
    private lateinit var headingMigrationHealth: ArticleHeadingMigrationHealthIndicator

    @Autowired
    private lateinit var driveFileMigrationService: DriveFileMigrationService

    @Autowired
    @Qualifier("KAFKA_STRING_PRODUCER")
    private lateinit var stringProducer: KafkaCleaningProducer<String, String>

    @Autowired
    private lateinit var context: ConfigurableApplicationContext

    private val json = JsonMapper.builder().build()

    @BeforeEach
    fun managerAndWiki() {
        if (wikiId != null) return
        // the wiki's creator needs a profile, which comes from the people service's topic
        val profile = mapOf(
            "id" to "$MANAGER", "email" to null, "fullName" to "Person $MANAGER", "firstName" to "Person", "lastName" to "$MANAGER",
            "profileHash" to null, "imageUrl" to "", "active" to true, "blocked" to false, "deleted" to false,
        )
        produce("just.persons", "PROFILE,$MANAGER", json.writeValueAsString(profile))
        eventually { assertThat(profileService.findById(ProfileId(MANAGER))).isNotNull() }
        val wiki = send(api(), HttpMethod.POST, "/api/wikis", mapOf("title" to "Internal ${UUID.randomUUID()}", "coverImageDocumentId" to null, "description" to "d"))
        wikiId = UUID.fromString(wiki.path("id").asString())
    }

    @Test
    fun `J31 syncAllItems puts the ids of every wiki and article with their tenant on just items`() {
        val article = createArticle(doc(), draft = false)
        val from = endOffsets(ITEMS_TOPIC)

        assertThat(status(internal(), HttpMethod.POST, "/internal/drive/syncAllItems")).isEqualTo(200)

        val tenant = """{"tenantId":"TENANT,$TENANT"}"""
        eventually {
            assertThat(records(ITEMS_TOPIC, from)).contains("WIKI_WIKI,$wikiId" to tenant, "WIKI_ARTICLE,$article" to tenant)
        }
    }

    @Test
    fun `J32 publish permissions republishes every item and role and removes the ones no wiki has any more`() {
        val article = createArticle(doc(), draft = false)
        // an item and a role assignment the permission service knows, but that no wiki of the database has
        val stale = "WIKI_WIKI,${UUID.randomUUID()}"
        produce(PermissionTopics.ITEMS, stale, "TENANT,$TENANT")
        produce(PermissionTopics.ROLE_ASSIGNMENTS, "READER@$stale", """["PROFILE,$MEMBER"]""")
        val member = setOf(Role.profileRole(MEMBER))
        eventually { assertThat(permissionRequestConnector.hasRoles(setOf(Role.read(stale)), member)).containsValue(AuthorizationResult.OK) }
        val items = endOffsets(PermissionTopics.ITEMS)
        val roles = endOffsets(PermissionTopics.ROLE_ASSIGNMENTS)

        assertThat(status(internal(), HttpMethod.POST, "/internal/publish/permissions")).isEqualTo(200)

        eventually {
            assertThat(records(PermissionTopics.ITEMS, items))
                .contains("WIKI_WIKI,$wikiId" to "TENANT,$TENANT", "WIKI_ARTICLE,$article" to "WIKI_WIKI,$wikiId", stale to null)
            assertThat(records(PermissionTopics.ROLE_ASSIGNMENTS, roles))
                .contains("MANAGER@WIKI_WIKI,$wikiId" to """["PROFILE,$MANAGER"]""", "READER@$stale" to null)
        }
        // the permission service forgets the stale item; the creator still manages the wiki and reads its article
        eventually { assertThat(permissionRequestConnector.hasRoles(setOf(Role.read(stale)), member)).containsValue(AuthorizationResult.NOT_FOUND) }
        val manager = setOf(Role.profileRole(MANAGER))
        val held = setOf(Role.read("WIKI_ARTICLE,$article"), Role.itemRole("MANAGE", "WIKI_WIKI,$wikiId"))
        assertThat(permissionRequestConnector.hasRoles(held, manager)).isEqualTo(held.associateWith { AuthorizationResult.OK })
    }

    @Test
    fun `J35 relativizeLinks makes links to the old base relative in every version and leaves other links alone`() {
        val old = "https://old-${UUID.randomUUID()}.example.com"
        val hrefs = arrayOf("$old/just/wiki/articles/x", "$old.evil.example.com/y", "https://elsewhere.example.com$old/z")
        val id = createArticle(linkDoc(*hrefs), draft = false)
        send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", mapOf("title" to "Draft", "content" to linkDoc(*hrefs, "$old/draft"), "textContent" to "t"))

        // a trailing slash of oldBase is not part of the base
        assertThat(status(internal(), HttpMethod.POST, "/internal/migrate/relativizeLinks?oldBase={base}", uriVariable = "$old/")).isEqualTo(200)

        val kept = listOf("$old.evil.example.com/y", "https://elsewhere.example.com$old/z")
        assertThat(hrefsOf(get(api(), "/api/articles/WIKI_ARTICLE,$id"))).containsExactlyElementsOf(listOf("/just/wiki/articles/x") + kept)
        assertThat(hrefsOf(get(api(), "/api/articles/WIKI_ARTICLE,$id?preferDraft=true")))
            .containsExactlyElementsOf(listOf("/just/wiki/articles/x") + kept + "/draft")
        // the old base is required
        assertThat(status(internal(), HttpMethod.POST, "/internal/migrate/relativizeLinks")).isEqualTo(400)
    }

    @Test
    fun `J47 the heading migration gives a pending article heading ids and headings, fails one without a published version, and reports up`() {
        val published = createArticle(doc(), draft = false)
        val draftOnly = createArticle(doc(), draft = true)
        // content from before headings had ids: a heading without id and no stored headings
        val legacy = json.writeValueAsString(mapOf("type" to "doc", "content" to listOf(
            mapOf("type" to "heading", "attrs" to mapOf("level" to 1), "content" to listOf(mapOf("type" to "text", "text" to "Legacy"))),
        )))
        jdbc.update("update article_version set content = ? where article_id = ?", legacy, published)
        for (article in listOf(published, draftOnly)) {
            jdbc.update(
                "insert into article_heading_migration_status (article_id, status, created_at, updated_at) values (?, 'PENDING', now(), now())",
                article,
            )
        }

        // what the start does on the primary node
        articleHeadingMigration.onApplicationEvent(ApplicationReadyEvent(SpringApplication(), emptyArray(), context, Duration.ZERO))

        assertThat(migrationStatusOf(published)).isEqualTo("MIGRATED")
        assertThat(migrationStatusOf(draftOnly)).isEqualTo("FAILED")
        val headings = get(api(), "/api/articleHeadings/WIKI_ARTICLE,$published")
        assertThat(headings.values().map { it.path("text").asString() }).containsExactly("Legacy")
        val content = json.readTree(get(api(), "/api/articles/WIKI_ARTICLE,$published").path("content").asString())
        assertThat(content.path("content").path(0).path("attrs").path("id").asString()).isEqualTo(headings.path(0).path("id").asString())

        val health = headingMigrationHealth.health()
        assertThat(health.status).isEqualTo(Status.UP)
        assertThat(health.details).containsEntry("Migration Finished", true)
    }

    @Test
    fun `J48 the drive-file migration at start sends the new drive ids of its window once and finishes`() {
        val known = "known-${UUID.randomUUID()}"
        val fresh = "fresh-${UUID.randomUUID()}"
        val article = createArticle(doc(image = known, image2 = fresh), draft = false)
        val createdAt = jdbc.queryForObject("select created_at from article_version where article_id = ?", Timestamp::class.java, article)!!
        // an id an interrupted earlier run already sent
        jdbc.update("insert into drive_file_migration (old_file_id, new_file_id, article_id, created_at, updated_at) values (?, null, ?, now(), now())", known, article)
        // the seed row, opened for a window around this article's version (both bounds are exclusive)
        jdbc.update(
            "update migration_status set status = 'STARTED', updated_at = ?, created_at = ? where migration = 'DRIVE_FILES'",
            Timestamp.from(createdAt.toInstant().minusMillis(1)), Timestamp.from(createdAt.toInstant().plusMillis(1)),
        )
        val from = endOffsets(MIGRATION_TOPIC)

        driveFileMigrationService.runAfterStart()
        stringProducer.flush()

        assertThat(jdbc.queryForObject("select status from migration_status where migration = 'DRIVE_FILES'", String::class.java)).isEqualTo("FINISHED")
        val sent = records(MIGRATION_TOPIC, from)
        assertThat(sent).contains(fresh to "WIKI_ARTICLE,$article")
        assertThat(sent.map { it.first }).doesNotContain(known)
        assertThat(jdbc.queryForList("select article_id from drive_file_migration where old_file_id = ?", UUID::class.java, fresh)).containsExactly(article)
    }

    @Test
    fun `J48 a migration result rewrites the drive id in every version of its article, a conflicting one changes nothing`() {
        val old = "old-${UUID.randomUUID()}"
        val id = createArticle(doc(image = old), draft = false)
        send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", mapOf("title" to "Draft", "content" to doc(UUID.randomUUID() to "H", image = old), "textContent" to "t"))
        val new = "new-${UUID.randomUUID()}"

        produce(RESULTS_TOPIC, old, json.writeValueAsString(mapOf("newTarget" to "WIKI_ARTICLE,$id", "oldDocument" to old, "newDocument" to new)))

        eventually {
            assertThat(driveIdsOf(get(api(), "/api/articles/WIKI_ARTICLE,$id"))).containsExactly(new)
            assertThat(driveIdsOf(get(api(), "/api/articles/WIKI_ARTICLE,$id?preferDraft=true"))).containsExactly(new)
        }

        // another new id for a file that already has one is not taken
        val offset = produce(RESULTS_TOPIC, old, json.writeValueAsString(mapOf("newTarget" to "WIKI_ARTICLE,$id", "oldDocument" to old, "newDocument" to "other")))
        eventually { assertThat(committedOffset(RESULTS_GROUP, TopicPartition(RESULTS_TOPIC, 0))).isGreaterThan(offset) }
        assertThat(driveIdsOf(get(api(), "/api/articles/WIKI_ARTICLE,$id"))).containsExactly(new)
        assertThat(jdbc.queryForObject("select new_file_id from drive_file_migration where old_file_id = ?", String::class.java, old)).isEqualTo(new)
    }

    @Test
    fun `J49 after the start the update-index topic exists with five partitions and its retention settings`() {
        AdminClient.create(mapOf<String, Any>(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG to brokers)).use { admin ->
            val topic = admin.describeTopics(listOf(UPDATE_INDEX_TOPIC)).allTopicNames().get().getValue(UPDATE_INDEX_TOPIC)
            assertThat(topic.partitions()).hasSize(5)
            val resource = ConfigResource(ConfigResource.Type.TOPIC, UPDATE_INDEX_TOPIC)
            val config = admin.describeConfigs(listOf(resource)).all().get().getValue(resource)
            assertThat(config.get("cleanup.policy").value()).isEqualTo("delete")
            assertThat(config.get("segment.ms").value()).isEqualTo("604800000")
            assertThat(config.get("delete.retention.ms").value()).isEqualTo("604800000")
        }
    }

    private fun migrationStatusOf(article: UUID): String? =
        jdbc.queryForObject("select status from article_heading_migration_status where article_id = ?", String::class.java, article)

    private fun createArticle(content: String, draft: Boolean): UUID {
        val body = mapOf("parentId" to "WIKI_WIKI,$wikiId", "title" to "Title", "content" to content, "textContent" to "text", "isDraft" to draft)
        return UUID.fromString(send(api(), HttpMethod.POST, "/api/articles", body).path("id").asString())
    }

    /** A ProseMirror document with the given headings (id to text), the given drive images and a paragraph. */
    private fun doc(vararg headings: Pair<UUID, String>, image: String? = null, image2: String? = null): String {
        val nodes = mutableListOf<Any>()
        listOfNotNull(image, image2).forEach { nodes += mapOf("type" to "image", "attrs" to mapOf("drive-id" to it)) }
        headings.forEach { (id, text) ->
            nodes += mapOf("type" to "heading", "attrs" to mapOf("level" to 1, "id" to id.toString()), "content" to listOf(mapOf("type" to "text", "text" to text)))
        }
        nodes += mapOf("type" to "paragraph", "content" to listOf(mapOf("type" to "text", "text" to "Some text")))
        return json.writeValueAsString(mapOf("type" to "doc", "content" to nodes))
    }

    /** A ProseMirror document with a paragraph of one link for each of [hrefs]. */
    private fun linkDoc(vararg hrefs: String): String {
        val links = hrefs.map { mapOf("type" to "text", "text" to "link", "marks" to listOf(mapOf("type" to "link", "attrs" to mapOf("href" to it)))) }
        return json.writeValueAsString(mapOf("type" to "doc", "content" to listOf(mapOf("type" to "paragraph", "content" to links))))
    }

    private fun hrefsOf(article: JsonNode): List<String> = json.readTree(article.path("content").asString()).findValues("href").map { it.asString() }

    private fun driveIdsOf(article: JsonNode): List<String> = json.readTree(article.path("content").asString()).findValues("drive-id").map { it.asString() }

    private fun get(client: RestClient, uri: String): JsonNode = json.readTree(client.get().uri(uri).retrieve().body(String::class.java))

    private fun send(client: RestClient, method: HttpMethod, uri: String, body: Any): JsonNode =
        json.readTree(client.method(method).uri(uri).contentType(MediaType.APPLICATION_JSON).body(json.writeValueAsString(body)).retrieve().body(String::class.java))

    private fun status(client: RestClient, method: HttpMethod, uri: String, uriVariable: String? = null): Int =
        client.method(method).uri(uri, *listOfNotNull(uriVariable).toTypedArray()).exchange { _, response -> response.statusCode.value() }

    /** Sends a record and returns its offset. */
    private fun produce(topic: String, key: String, value: String?): Long =
        KafkaProducer(mapOf<String, Any>(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to brokers), StringSerializer(), StringSerializer()).use {
            it.send(ProducerRecord(topic, key, value)).get().offset()
        }

    private fun consumer() = KafkaConsumer(
        mapOf<String, Any>(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to brokers, ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG to false),
        StringDeserializer(),
        StringDeserializer(),
    )

    private fun partitions(consumer: KafkaConsumer<String, String>, topic: String): List<TopicPartition> =
        consumer.partitionsFor(topic, Duration.ofSeconds(10)).orEmpty().map { TopicPartition(topic, it.partition()) }

    /** The end offset of each partition of [topic] (none if the topic does not exist yet). */
    private fun endOffsets(topic: String): Map<TopicPartition, Long> = consumer().use { it.endOffsets(partitions(it, topic)) }

    /** The records of [topic] from [from] (the start of a partition not in it) up to its current end, as key to value. */
    private fun records(topic: String, from: Map<TopicPartition, Long>): List<Pair<String?, String?>> = consumer().use { consumer ->
        val partitions = partitions(consumer, topic)
        consumer.assign(partitions)
        partitions.forEach { consumer.seek(it, from[it] ?: 0L) }
        val end = consumer.endOffsets(partitions)
        val records = mutableListOf<Pair<String?, String?>>()
        while (partitions.any { consumer.position(it) < end.getValue(it) }) {
            consumer.poll(Duration.ofMillis(200)).forEach { records += it.key() to it.value() }
        }
        records
    }

    private fun committedOffset(group: String, partition: TopicPartition): Long =
        AdminClient.create(mapOf<String, Any>(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG to brokers)).use { admin ->
            admin.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata().get()[partition]?.offset() ?: -1L
        }

    private fun eventually(check: () -> Unit) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            try {
                return check()
            } catch (e: Throwable) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(200)
            }
        }
    }

    companion object {
        private const val ITEMS_TOPIC = "just.items"
        private const val MIGRATION_TOPIC = "just.wiki.drive-file-migration"
        private const val RESULTS_TOPIC = "just.drive.wiki-drive-file-migration.results"
        private const val RESULTS_GROUP = "just.drive.wiki-drive-file-migration.resultsConsumer"
        private const val UPDATE_INDEX_TOPIC = "just.wiki-service.search.updateIndex"

        /** The wiki of this run's articles, created once for the class under this run's tenant. */
        private var wikiId: UUID? = null
    }
}
