/*
 * Drives the service's internal maintenance endpoints and start-up jobs and checks their effects
 * through the REST API, the database and the embedded broker. Before a job is triggered, a test
 * takes the end offsets of a topic, and records later reads only what was written after them, so
 * earlier runs on the shared broker cannot satisfy an assertion. One wiki, created by the
 * BeforeEach hook and kept in the companion, is the parent of every article that createArticle
 * makes. Effects that show up later are retried with eventually, while the two start jobs called
 * directly are asserted right after the call.
 */
package de.braretix.wikiservice

import com.fasterxml.jackson.databind.JsonNode
import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.permission.client.kafka.PermissionTopics
import de.braretix.wikiservice.business.ArticleHeadingMigration
import de.braretix.wikiservice.business.ArticleHeadingMigrationHealthIndicator
import de.braretix.wikiservice.business.DriveFileMigrationService
import java.sql.Timestamp
import java.time.Duration
import java.util.UUID
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.AdminClientConfig
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.config.ConfigResource
import org.apache.kafka.common.serialization.StringDeserializer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.SpringApplication
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.boot.health.contributor.Status
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.http.HttpMethod
import org.springframework.jdbc.core.JdbcTemplate

/**
 * The /internal jobs (items sync, permissions re-publish, relativizing links) and the migrations and topics of the
 * start, on this run's wiki and articles, the embedded Kafka topics and the permission stand-in.
 */
class InternalJobsTest : JobTest() {

    /**
     * Seeds and reads rows that the REST API does not expose, such as the migration status tables
     * and the drive_file_migration rows.
     */
    @Autowired
    private lateinit var jdbc: JdbcTemplate

    @Autowired
    private lateinit var articleHeadingMigration: ArticleHeadingMigration

    @Autowired
    private lateinit var headingMigrationHealth: ArticleHeadingMigrationHealthIndicator

    @Autowired
    private lateinit var driveFileMigrationService: DriveFileMigrationService

    /**
     * Flushed after runAfterStart, so records buffered in this producer reach the broker before
     * records reads the topic.
     */
    @Autowired
    @Qualifier("KAFKA_STRING_PRODUCER")
    private lateinit var stringProducer: KafkaCleaningProducer<String, String>

    /**
     * Passed into the ApplicationReadyEvent that the heading migration test builds by hand.
     */
    @Autowired
    private lateinit var context: ConfigurableApplicationContext

    @BeforeEach
    fun wiki() {
        // JUnit makes a new instance for each test, so the id lives in the companion: the first
        // test creates the wiki and the later ones reuse it.
        if (wikiId != null) return
        // The random title keeps this run's wiki apart in the shared database; the answer's id is
        // a bare UUID, parsed on the next line.
        val wiki = ok(HttpMethod.POST, "/api/wikis", mapOf("title" to "Internal ${UUID.randomUUID()}", "coverImageDocumentId" to null, "description" to "d"))
        wikiId = UUID.fromString(wiki.path("id").asText())
    }

    @Test
    fun `syncAllItems puts the ids of every wiki and article with their tenant on just items`() {
        val article = createArticle(doc(), draft = false)
        // Taken before the sync, so records of the same keys from earlier runs are not read.
        val from = endOffsets(ITEMS_TOPIC)

        ok(HttpMethod.POST, "/internal/drive/syncAllItems", client = internal())

        // The expected value for both keys: a JSON object whose tenantId is the typed id of this
        // run's tenant.
        val tenant = """{"tenantId":"TENANT,$TENANT"}"""
        eventually {
            assertThat(records(ITEMS_TOPIC, from)).contains("WIKI_WIKI,$wikiId" to tenant, "WIKI_ARTICLE,$article" to tenant)
        }
    }

    @Test
    fun `publish permissions republishes every item and role and removes the ones no wiki has any more`() {
        val article = createArticle(doc(), draft = false)
        // an item and a role assignment on the permission topics, but that no wiki of the database has
        val stale = "WIKI_WIKI,${UUID.randomUUID()}"
        // The wiki id is random, so no database row can match it and the job has to remove it.
        feed.send(PermissionTopics.ITEMS, stale, "TENANT,$TENANT")
        feed.send(PermissionTopics.ROLE_ASSIGNMENTS, "READER@$stale", """["PROFILE,$MEMBER"]""")
        // Taken after the stale records were sent, so only the job's own output, tombstones
        // included, is read.
        val items = endOffsets(PermissionTopics.ITEMS)
        val roles = endOffsets(PermissionTopics.ROLE_ASSIGNMENTS)

        ok(HttpMethod.POST, "/internal/publish/permissions", client = internal())

        // the last record of each key is what the permission service keeps
        eventually {
            // A null value is a tombstone, so stale to null means the job deleted the item; toMap
            // keeps the later pair of a repeated key.
            assertThat(records(PermissionTopics.ITEMS, items).toMap())
                .containsAllEntriesOf(mapOf("WIKI_WIKI,$wikiId" to "TENANT,$TENANT", "WIKI_ARTICLE,$article" to "WIKI_WIKI,$wikiId", stale to null))
            // MANAGER made the wiki through the default api() client, so it is the expected
            // manager.
            assertThat(records(PermissionTopics.ROLE_ASSIGNMENTS, roles).toMap())
                .containsAllEntriesOf(mapOf("MANAGER@WIKI_WIKI,$wikiId" to """["PROFILE,$MANAGER"]""", "READER@$stale" to null))
        }
        // the creator still reads the article and manages the wiki
        ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$article")
        ok(HttpMethod.GET, "/api/wikis/WIKI_WIKI,$wikiId/permissions")
    }

    @Test
    fun `relativizeLinks makes links to the old base relative in every version and leaves other links alone`() {
        // A random host keeps the base unique, so no other article in the shared database holds
        // these links.
        val old = "https://old-${UUID.randomUUID()}.example.com"
        // One link is under the base, one has a host that only starts with the base text, and one
        // has the base later in its path; only the first may change.
        val hrefs = arrayOf("$old/just/wiki/articles/x", "$old.evil.example.com/y", "https://elsewhere.example.com$old/z")
        val id = createArticle(linkDoc(*hrefs), draft = false)
        // The draft adds a fourth link, so the draft and the published version differ and each
        // must be rewritten.
        ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", mapOf("title" to "Draft", "content" to linkDoc(*hrefs, "$old/draft"), "textContent" to "t"))

        // a trailing slash of oldBase is not part of the base
        ok(HttpMethod.POST, "/internal/migrate/relativizeLinks?oldBase=$old/", client = internal())

        val kept = listOf("$old.evil.example.com/y", "https://elsewhere.example.com$old/z")
        // containsExactlyElementsOf also checks order: the links keep their place, and only the
        // first loses its scheme and host.
        assertThat(hrefsOf(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id"))).containsExactlyElementsOf(listOf("/just/wiki/articles/x") + kept)
        assertThat(hrefsOf(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id?preferDraft=true")))
            .containsExactlyElementsOf(listOf("/just/wiki/articles/x") + kept + "/draft")
        // the old base is required
        assertThat(status(HttpMethod.POST, "/internal/migrate/relativizeLinks", client = internal())).isEqualTo(400)
    }

    @Test
    fun `the heading migration gives a pending article heading ids and headings, fails one without a published version, and reports up`() {
        val published = createArticle(doc(), draft = false)
        // This article has no published version, which is the case the migration is expected to
        // fail.
        val draftOnly = createArticle(doc(), draft = true)
        // content from before headings had ids: a heading without id and no stored headings
        val legacy = json.writeValueAsString(mapOf("type" to "doc", "content" to listOf(
            mapOf("type" to "heading", "attrs" to mapOf("level" to 1), "content" to listOf(mapOf("type" to "text", "text" to "Legacy"))),
        )))
        // Matches on article_id, so every version row of the published article gets the legacy
        // content.
        jdbc.update("update article_version set content = ? where article_id = ?", legacy, published)
        // Both articles are marked PENDING, so the migration run takes up both.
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
        val headings = ok(HttpMethod.GET, "/api/articleHeadings/WIKI_ARTICLE,$published")
        assertThat(headings.map { it.path("text").asText() }).containsExactly("Legacy")
        val content = json.readTree(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$published").path("content").asText())
        // The id written into the heading's attrs must equal the id of the stored heading, so the
        // content and the headings agree.
        assertThat(content.path("content").path(0).path("attrs").path("id").asText()).isEqualTo(headings.path(0).path("id").asText())

        val health = headingMigrationHealth.health()
        // UP even though one article FAILED.
        assertThat(health.status).isEqualTo(Status.UP)
        assertThat(health.details).containsEntry("Migration Finished", true)
    }

    @Test
    fun `the drive-file migration at start sends the new drive ids of its window once and finishes`() {
        // known gets a drive_file_migration row below, as if already sent; fresh has none.
        val known = "known-${UUID.randomUUID()}"
        val fresh = "fresh-${UUID.randomUUID()}"
        val article = createArticle(doc(image = known, image2 = fresh), draft = false)
        // The creation time of the article's version; the window below is one millisecond on each
        // side of it.
        val createdAt = jdbc.queryForObject("select created_at from article_version where article_id = ?", Timestamp::class.java, article)!!
        // an id an interrupted earlier run already sent
        jdbc.update("insert into drive_file_migration (old_file_id, new_file_id, article_id, created_at, updated_at) values (?, null, ?, now(), now())", known, article)
        // the seed row, opened for a window around this article's version (both bounds are exclusive)
        jdbc.update(
            "update migration_status set status = 'STARTED', updated_at = ?, created_at = ? where migration = 'DRIVE_FILES'",
            Timestamp.from(createdAt.toInstant().minusMillis(1)), Timestamp.from(createdAt.toInstant().plusMillis(1)),
        )
        val from = endOffsets(MIGRATION_TOPIC)

        // Called directly instead of waiting for the start, on the seed row prepared above.
        driveFileMigrationService.runAfterStart()
        stringProducer.flush()

        assertThat(jdbc.queryForObject("select status from migration_status where migration = 'DRIVE_FILES'", String::class.java)).isEqualTo("FINISHED")
        val sent = records(MIGRATION_TOPIC, from)
        assertThat(sent).contains(fresh to "WIKI_ARTICLE,$article")
        // The id with an existing row is not sent again.
        assertThat(sent.map { it.first }).doesNotContain(known)
        // The migration records the fresh id together with its article.
        assertThat(jdbc.queryForList("select article_id from drive_file_migration where old_file_id = ?", UUID::class.java, fresh)).containsExactly(article)
    }

    @Test
    fun `a migration result rewrites the drive id in every version of its article, a conflicting one changes nothing`() {
        val old = "old-${UUID.randomUUID()}"
        val id = createArticle(doc(image = old), draft = false)
        // The draft also holds the old id, next to a heading, so two versions carry it.
        ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", mapOf("title" to "Draft", "content" to doc(UUID.randomUUID() to "H", image = old), "textContent" to "t"))
        val new = "new-${UUID.randomUUID()}"

        // Keyed by the old file id, with the result as JSON naming the article, the old id and the
        // new one.
        feed.send(RESULTS_TOPIC, old, json.writeValueAsString(mapOf("newTarget" to "WIKI_ARTICLE,$id", "oldDocument" to old, "newDocument" to new)))

        eventually {
            assertThat(driveIdsOf(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id"))).containsExactly(new)
            assertThat(driveIdsOf(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id?preferDraft=true"))).containsExactly(new)
        }

        // another new id for a file that already has one is not taken
        val offset = feed.send(RESULTS_TOPIC, old, json.writeValueAsString(mapOf("newTarget" to "WIKI_ARTICLE,$id", "oldDocument" to old, "newDocument" to "other")))
        // send returns the record's offset, and a committed offset is the next one to read, so a
        // greater value means the conflicting record was consumed; -1 before any commit keeps
        // eventually retrying.
        eventually { assertThat(committedOffset(RESULTS_GROUP, TopicPartition(RESULTS_TOPIC, 0))).isGreaterThan(offset) }
        assertThat(driveIdsOf(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id"))).containsExactly(new)
        // The stored mapping still holds the first new id.
        assertThat(jdbc.queryForObject("select new_file_id from drive_file_migration where old_file_id = ?", String::class.java, old)).isEqualTo(new)
    }

    @Test
    fun `after the start the update-index topic exists with five partitions and its retention settings`() {
        // A new admin client for the check, closed by use.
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

    /**
     * Spring's queryForObject throws when no row matches, so null comes back only for a null
     * status column.
     */
    private fun migrationStatusOf(article: UUID): String? =
        jdbc.queryForObject("select status from article_heading_migration_status where article_id = ?", String::class.java, article)

    /**
     * Unlike the base class overload, takes the full content and the draft flag and returns the id
     * as a UUID.
     */
    private fun createArticle(content: String, draft: Boolean): UUID {
        val body = mapOf("parentId" to "WIKI_WIKI,$wikiId", "title" to "Title", "content" to content, "textContent" to "text", "isDraft" to draft)
        return UUID.fromString(ok(HttpMethod.POST, "/api/articles", body).path("id").asText())
    }

    /** A ProseMirror document with a paragraph of one link for each of [hrefs]. */
    private fun linkDoc(vararg hrefs: String): String {
        // Each link is a text node with a link mark carrying its href.
        val links = hrefs.map { mapOf("type" to "text", "text" to "link", "marks" to listOf(mapOf("type" to "link", "attrs" to mapOf("href" to it)))) }
        return json.writeValueAsString(mapOf("type" to "doc", "content" to listOf(mapOf("type" to "paragraph", "content" to links))))
    }

    /**
     * The content is a JSON string inside the article JSON, so it is parsed again; findValues
     * collects every href at any depth, in document order.
     */
    private fun hrefsOf(article: JsonNode): List<String> = json.readTree(article.path("content").asText()).findValues("href").map { it.asText() }

    private fun driveIdsOf(article: JsonNode): List<String> = json.readTree(article.path("content").asText()).findValues("drive-id").map { it.asText() }

    /**
     * No group id and no auto commit: these consumers only assign and seek, and commit nothing.
     */
    private fun consumer() = KafkaConsumer(
        mapOf<String, Any>(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to brokers, ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG to false),
        StringDeserializer(),
        StringDeserializer(),
    )

    /**
     * orEmpty turns a missing topic into no partitions, so endOffsets returns an empty map and
     * records reads nothing.
     */
    private fun partitions(consumer: KafkaConsumer<String, String>, topic: String): List<TopicPartition> =
        consumer.partitionsFor(topic, Duration.ofSeconds(10)).orEmpty().map { TopicPartition(topic, it.partition()) }

    /** The end offset of each partition of [topic] (none if the topic does not exist yet). */
    private fun endOffsets(topic: String): Map<TopicPartition, Long> = consumer().use { it.endOffsets(partitions(it, topic)) }

    /** The records of [topic] from [from] (the start of a partition not in it) up to its current end, as key to value. */
    private fun records(topic: String, from: Map<TopicPartition, Long>): List<Pair<String?, String?>> = consumer().use { consumer ->
        val partitions = partitions(consumer, topic)
        // assign instead of subscribe, so that seek works at once without waiting for a group
        // rebalance.
        consumer.assign(partitions)
        // A partition missing from the snapshot, for example of a topic that did not exist yet, is
        // read from offset 0.
        partitions.forEach { consumer.seek(it, from[it] ?: 0L) }
        // Taken after seeking, so the upper bound stays fixed and the loop ends even if more
        // records keep arriving.
        val end = consumer.endOffsets(partitions)
        val records = mutableListOf<Pair<String?, String?>>()
        // Polls until every partition's position has reached its end; with no partitions, any is
        // false and the list stays empty.
        while (partitions.any { consumer.position(it) < end.getValue(it) }) {
            consumer.poll(Duration.ofMillis(200)).forEach { records += it.key() to it.value() }
        }
        records
    }

    /**
     * Gives -1 when the group has no committed offset for the partition, below any record's
     * offset.
     */
    private fun committedOffset(group: String, partition: TopicPartition): Long =
        AdminClient.create(mapOf<String, Any>(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG to brokers)).use { admin ->
            admin.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata().get()[partition]?.offset() ?: -1L
        }

    /**
     * Topic and group names of the jobs under test, as the assertions read them.
     */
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
