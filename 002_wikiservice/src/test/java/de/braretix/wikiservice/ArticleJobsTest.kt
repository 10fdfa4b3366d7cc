package de.braretix.wikiservice

import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.model.ProfileId
import java.time.Duration
import java.util.UUID
import org.apache.kafka.clients.consumer.ConsumerConfig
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
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.web.client.RestClient
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** J1–J4, J7–J13 and J45: the article jobs through the REST API, the drive stand-in and the Kafka topic just.items. */
class ArticleJobsTest : JobTest() {

    @Value("\${spring.embedded.kafka.brokers}")
    private lateinit var brokers: String

    @Autowired
    private lateinit var profileService: ProfileService

    @Autowired
    private lateinit var deletionService: DeletionService

    private val json = JsonMapper.builder().build()

    @BeforeEach
    fun profilesAndWiki() {
        if (wikiId != null) return
        // profiles come from the people service's topic; the wiki needs its creator's, the permissions the writer's
        KafkaProducer(mapOf<String, Any>(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to brokers), StringSerializer(), StringSerializer()).use { producer ->
            for (id in listOf(MANAGER, MEMBER)) {
                val profile = mapOf(
                    "id" to "$id", "email" to null, "fullName" to "Person $id", "firstName" to "Person", "lastName" to "$id",
                    "profileHash" to null, "imageUrl" to "", "active" to true, "blocked" to false, "deleted" to false,
                )
                producer.send(ProducerRecord("just.persons", "PROFILE,$id", json.writeValueAsString(profile))).get()
            }
        }
        eventually { assertThat(profileService.findById(ProfileId(MEMBER))).isNotNull() }
        val wiki = createWiki()
        // the member writes in the wiki too (the second writer of the editing lock)
        setPermissions(wiki, "WRITER")
        eventually { assertThat(status(api(MEMBER), HttpMethod.GET, "/api/wikis/WIKI_WIKI,$wiki")).isEqualTo(200) }
        wikiId = wiki
    }

    @Test
    fun `J2 J1 J11 a published article is created with its drive media moved, read back with its headings`() {
        val tempId = uploadToDrive("pic.png")
        val heading = UUID.randomUUID()
        val article = createArticle(content = doc(heading to "Intro", image = tempId), draft = false)

        assertThat(article.path("versionNumber").asInt()).isEqualTo(1)
        assertThat(article.path("draftVersionId").isNull).isTrue()
        assertThat(article.path("wikiId").asString()).isEqualTo(wikiId.toString())
        // the content's temp file was moved to drive: the stand-in no longer holds it as temporary
        assertThat(isStillTemporary(tempId)).isFalse()

        val id = article.path("id").asString()
        val read = get(api(), "/api/articles/WIKI_ARTICLE,$id")
        assertThat(read.path("title").asString()).isEqualTo("Title")
        assertThat(read.path("articleVersionId").asString()).isEqualTo(article.path("articleVersionId").asString())
        assertThat(json.readTree(read.path("content").asString())).isEqualTo(json.readTree(doc(heading to "Intro", image = tempId)))
        assertThat(read.path("updatedBy").path("profileId").asLong()).isEqualTo(MANAGER)

        val headings = get(api(), "/api/articleHeadings/WIKI_ARTICLE,$id")
        assertThat(headings.toList().map { it.path("id").asString() to it.path("text").asString() }).containsExactly(heading.toString() to "Intro")

        // outside the tenant the article can't be read; an unknown article is not found
        assertThat(status(api(STRANGER), HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id")).isEqualTo(403)
        assertThat(status(api(), HttpMethod.GET, "/api/articles/WIKI_ARTICLE,${UUID.randomUUID()}")).isEqualTo(404)
    }

    @Test
    fun `J2 J3 J4 J1 a draft is saved and published, preferDraft picks the draft, unchanged saves change nothing`() {
        val first = UUID.randomUUID()
        val draft = createArticle(title = "Draft", content = doc(first to "One"), draft = true)
        val id = draft.path("id").asString()
        assertThat(draft.path("versionNumber").asInt()).isEqualTo(0)
        assertThat(draft.path("draftVersionId").asString()).isEqualTo(draft.path("articleVersionId").asString())
        // nothing published: the draft is what writers read, and it has no headings yet
        assertThat(get(api(), "/api/articles/WIKI_ARTICLE,$id").path("title").asString()).isEqualTo("Draft")
        assertThat(get(api(), "/api/articleHeadings/WIKI_ARTICLE,$id")).isEmpty()

        val published = send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/publish", body("Published", doc(first to "One")))
        assertThat(published.path("status").asString()).isEqualTo("UPDATED")
        assertThat(published.path("article").path("versionNumber").asInt()).isEqualTo(1)
        assertThat(published.path("article").path("title").asString()).isEqualTo("Published")
        // publishing consumes the draft
        assertThat(published.path("article").path("draftVersionId").isNull).isTrue()
        assertThat(get(api(), "/api/articleHeadings/WIKI_ARTICLE,$id").toList().map { it.path("text").asString() }).containsExactly("One")

        val second = UUID.randomUUID()
        val saved = send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", body("Changed", doc(second to "Two")))
        assertThat(saved.path("status").asString()).isEqualTo("UPDATED")
        val draftVersionId = saved.path("article").path("draftVersionId").asString()
        assertThat(draftVersionId).isNotEqualTo(saved.path("article").path("articleVersionId").asString())
        assertThat(get(api(), "/api/articles/WIKI_ARTICLE,$id").path("title").asString()).isEqualTo("Published")
        val preferred = get(api(), "/api/articles/WIKI_ARTICLE,$id?preferDraft=true")
        assertThat(preferred.path("title").asString()).isEqualTo("Changed")
        assertThat(preferred.path("articleVersionId").asString()).isEqualTo(draftVersionId)
        // headings follow the published content only
        assertThat(get(api(), "/api/articleHeadings/WIKI_ARTICLE,$id").toList().map { it.path("text").asString() }).containsExactly("One")

        // the same draft again, or the published version again, writes nothing
        assertThat(send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", body("Changed", doc(second to "Two"))).path("status").asString())
            .isEqualTo("NO_CHANGES")
        assertThat(send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/publish", body("Published", doc(first to "One"))).path("status").asString())
            .isEqualTo("NO_CHANGES")

        val republished = send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/publish", body("Changed", doc(second to "Two")))
        assertThat(republished.path("article").path("versionNumber").asInt()).isEqualTo(2)
        assertThat(get(api(), "/api/articleHeadings/WIKI_ARTICLE,$id").toList().map { it.path("text").asString() }).containsExactly("Two")
    }

    @Test
    fun `J1 J12 readers see the published version only, never a draft`() {
        val readerWiki = createWiki()
        setPermissions(readerWiki, "READER")
        val published = createArticle(title = "Public", draft = false, wiki = readerWiki).path("id").asString()
        val draft = send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$published/saveDraft", body("Secret", doc()))
            .path("article").path("draftVersionId").asString()
        val draftOnly = createArticle(draft = true, wiki = readerWiki).path("id").asString()

        eventually { assertThat(status(api(MEMBER), HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$published")).isEqualTo(200) }
        val read = get(api(MEMBER), "/api/articles/WIKI_ARTICLE,$published")
        assertThat(read.path("title").asString()).isEqualTo("Public")
        assertThat(read.path("draftVersionId").isNull).isTrue()
        assertThat(status(api(MEMBER), HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$published?preferDraft=true")).isEqualTo(403)
        assertThat(status(api(MEMBER), HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$draftOnly")).isEqualTo(403)
        assertThat(status(api(MEMBER), HttpMethod.GET, "/api/articleVersions/ARTICLE_VERSION,$draft")).isEqualTo(403)
        // and readers don't write
        assertThat(status(api(MEMBER), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$published/saveDraft", body("Mine", doc()))).isEqualTo(403)
    }

    @Test
    fun `J2 J3 J4 articles are refused without a title, with duplicate heading ids or to a non-writer`() {
        val h = UUID.randomUUID()
        assertThat(status(api(), HttpMethod.POST, "/api/articles", createBody("  ", doc(), false))).isEqualTo(400)
        assertThat(status(api(), HttpMethod.POST, "/api/articles", createBody("Dup", doc(h to "A", h to "B"), false))).isEqualTo(400)
        assertThat(status(api(STRANGER), HttpMethod.POST, "/api/articles", createBody("Stranger", doc(), false))).isEqualTo(403)

        val id = createArticle(draft = false).path("id").asString()
        assertThat(status(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", body(" ", doc()))).isEqualTo(400)
        assertThat(status(api(STRANGER), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/publish", body("X", doc()))).isEqualTo(403)
    }

    @Test
    fun `J12 the version history lists drafts and published versions and an old version can be opened`() {
        val article = createArticle(title = "V1", draft = false)
        val id = article.path("id").asString()
        val v1 = article.path("articleVersionId").asString()
        send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/publish", body("V2", doc()))
        send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", body("V3 draft", doc()))

        val history = get(api(), "/api/articles/WIKI_ARTICLE,$id/versionHistory")
        assertThat(history.path("content").toList().map { it.path("title").asString() to it.path("versionNumber").asInt() })
            .containsExactly("V3 draft" to 0, "V2" to 2, "V1" to 1)
        assertThat(history.path("totalElements").asLong()).isEqualTo(3)
        assertThat(history.path("content").first().path("isDraft").asBoolean()).isTrue()

        val old = get(api(), "/api/articleVersions/ARTICLE_VERSION,$v1")
        assertThat(old.path("title").asString()).isEqualTo("V1")
        assertThat(old.path("versionNumber").asInt()).isEqualTo(1)
        assertThat(old.path("id").asString()).isEqualTo(id)

        assertThat(status(api(STRANGER), HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id/versionHistory")).isEqualTo(403)
        assertThat(status(api(STRANGER), HttpMethod.GET, "/api/articleVersions/ARTICLE_VERSION,$v1")).isEqualTo(403)
    }

    @Test
    fun `J7 an article moves to another wiki and the mover must write in both`() {
        val id = createArticle(draft = false).path("id").asString()
        val target = createWiki()

        val moved = send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/move", mapOf("parentId" to "WIKI_WIKI,$target"))
        assertThat(moved.path("wikiId").asString()).isEqualTo(target.toString())
        assertThat(moved.path("parentId").asString()).isEqualTo(target.toString())
        assertThat(get(api(), "/api/articles/WIKI_ARTICLE,$id").path("wikiId").asString()).isEqualTo(target.toString())

        // the member writes in the first wiki only
        val other = createArticle(draft = false).path("id").asString()
        assertThat(status(api(MEMBER), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$other/move", mapOf("parentId" to "WIKI_WIKI,$target")))
            .isEqualTo(403)
        assertThat(get(api(), "/api/articles/WIKI_ARTICLE,$other").path("wikiId").asString()).isEqualTo(wikiId.toString())
    }

    @Test
    fun `J8 a copy is a new draft of the published version with its drive media copied`() {
        val tempId = uploadToDrive("photo.jpg")
        val article = createArticle(title = "Original", content = doc(image = tempId), draft = false)
        val id = article.path("id").asString()
        send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", body("Unpublished", doc(image = tempId)))

        val copy = send(api(), HttpMethod.POST, "/api/articles/WIKI_ARTICLE,$id/copy", null)
        assertThat(copy.path("id").asString()).isNotEqualTo(id)
        assertThat(copy.path("title").asString()).isEqualTo("Original")
        assertThat(copy.path("versionNumber").asInt()).isEqualTo(0)
        val copiedDriveId = json.readTree(copy.path("content").asString()).path("content").first().path("attrs").path("drive-id").asString()
        assertThat(copiedDriveId).isNotEqualTo(tempId)
        // the copy's media came from drive as a temp file and were moved to drive for the new article
        assertThat(isStillTemporary(copiedDriveId)).isFalse()
        assertThat(get(api(), "/api/articles/WIKI_ARTICLE,${copy.path("id").asString()}").path("title").asString()).isEqualTo("Original")
    }

    @Test
    fun `J9 a deleted article is gone, and only writers delete`() {
        val id = createArticle(title = "Doomed", draft = false).path("id").asString()
        assertThat(status(api(STRANGER), HttpMethod.DELETE, "/api/articles/WIKI_ARTICLE,$id")).isEqualTo(403)

        val deleted = send(api(), HttpMethod.DELETE, "/api/articles/WIKI_ARTICLE,$id", null)
        assertThat(deleted.path("title").asString()).isEqualTo("Doomed")
        assertThat(status(api(), HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id")).isEqualTo(404)
    }

    @Test
    fun `J10 an article is archived and unarchived`() {
        val id = createArticle(draft = false).path("id").asString()

        val archived = send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/archive", null)
        assertThat(archived.path("archive").path("archivedBy").path("profileId").asLong()).isEqualTo(MANAGER)
        assertThat(get(api(), "/api/articles/WIKI_ARTICLE,$id").path("archive").isObject).isTrue()

        val unarchived = send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/unarchive", null)
        assertThat(unarchived.path("archive").isNull).isTrue()
        // unarchiving an article that is not archived changes nothing
        assertThat(send(api(), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/unarchive", null).path("archive").isNull).isTrue()
        assertThat(status(api(STRANGER), HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/archive")).isEqualTo(403)
    }

    @Test
    fun `J13 the editing lock refuses a second writer until it is released`() {
        val id = createArticle(draft = false).path("id").asString()
        val token = "/api/articles/WIKI_ARTICLE,$id/token"

        assertThat(send(api(), HttpMethod.PUT, token, null).asBoolean()).isTrue()
        assertThat(get(api(), "/api/articles/WIKI_ARTICLE,$id").path("editingStartedBy").path("profileId").asLong()).isEqualTo(MANAGER)
        // the holder may refresh the lock, the other writer can neither take nor release it
        assertThat(send(api(), HttpMethod.PUT, token, null).asBoolean()).isTrue()
        assertThat(send(api(MEMBER), HttpMethod.PUT, token, null).asBoolean()).isFalse()
        assertThat(send(api(MEMBER), HttpMethod.DELETE, token, null).asBoolean()).isFalse()

        assertThat(send(api(), HttpMethod.DELETE, token, null).asBoolean()).isTrue()
        assertThat(get(api(), "/api/articles/WIKI_ARTICLE,$id").path("editingStartedBy").isNull).isTrue()
        assertThat(send(api(MEMBER), HttpMethod.PUT, token, null).asBoolean()).isTrue()
        assertThat(status(api(STRANGER), HttpMethod.PUT, token)).isEqualTo(403)
    }

    @Test
    fun `J45 purging a deleted article sends drive a tombstone on just_items`() {
        val id = createArticle(draft = false).path("id").asString()
        send(api(), HttpMethod.DELETE, "/api/articles/WIKI_ARTICLE,$id", null)

        KafkaConsumer(
            mapOf<String, Any>(
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to brokers,
                ConsumerConfig.GROUP_ID_CONFIG to "article-jobs-test-${UUID.randomUUID()}",
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest",
            ),
            StringDeserializer(), StringDeserializer(),
        ).use { consumer ->
            consumer.subscribe(listOf("just.items"))
            // the scheduler's call, with no minimum age
            deletionService.removeOldDeletions(0)
            val records = mutableListOf<Pair<String?, String?>>()
            eventually {
                consumer.poll(Duration.ofMillis(500)).forEach { records += it.key() to it.value() }
                assertThat(records).contains("WIKI_ARTICLE,$id" to null)
            }
        }
    }

    // ---- helpers ----

    private fun createWiki(): UUID {
        val wiki = send(api(), HttpMethod.POST, "/api/wikis", mapOf("title" to "Articles ${UUID.randomUUID()}", "coverImageDocumentId" to null, "description" to "d"))
        return UUID.fromString(wiki.path("id").asString())
    }

    /** The manager manages [wiki], the member gets [memberType]. */
    private fun setPermissions(wiki: UUID, memberType: String) {
        send(api(), HttpMethod.PUT, "/api/wikis/WIKI_WIKI,$wiki/permissions", listOf(
            mapOf("granteeId" to "PROFILE,$MANAGER", "type" to "MANAGER"),
            mapOf("granteeId" to "PROFILE,$MEMBER", "type" to memberType),
        ))
    }

    private fun createArticle(title: String = "Title", content: String = doc(), draft: Boolean, wiki: UUID? = wikiId): JsonNode =
        send(api(), HttpMethod.POST, "/api/articles", createBody(title, content, draft, wiki))

    private fun createBody(title: String, content: String, draft: Boolean, wiki: UUID? = wikiId) =
        mapOf("parentId" to "WIKI_WIKI,$wiki", "title" to title, "content" to content, "textContent" to "text", "isDraft" to draft)

    private fun body(title: String, content: String) = mapOf("title" to title, "content" to content, "textContent" to "text")

    /** A ProseMirror document with the given headings (id to text), a paragraph and, if given, an image of drive. */
    private fun doc(vararg headings: Pair<UUID, String>, image: String? = null): String {
        val nodes = mutableListOf<Any>()
        image?.let { nodes += mapOf("type" to "image", "attrs" to mapOf("drive-id" to it)) }
        headings.forEach { (id, text) ->
            nodes += mapOf("type" to "heading", "attrs" to mapOf("level" to 1, "id" to id.toString()), "content" to listOf(mapOf("type" to "text", "text" to text)))
        }
        nodes += mapOf("type" to "paragraph", "content" to listOf(mapOf("type" to "text", "text" to "Some text")))
        return json.writeValueAsString(mapOf("type" to "doc", "content" to nodes))
    }

    private fun drive(): RestClient = RestClient.create("http://localhost:${standIns.port}/drive/internal")

    private fun uploadToDrive(name: String): String =
        json.readTree(drive().post().uri("/tmp?name={name}", name).body(byteArrayOf(1, 2, 3)).retrieve().body(String::class.java))
            .path("id").asString()

    /** Whether drive still holds [tempId] as a temporary file: moving it again keeps its name only then. */
    private fun isStillTemporary(tempId: String): Boolean {
        val request = json.writeValueAsString(mapOf("targetItemId" to "probe", "tempFileIds" to listOf(tempId), "ownerId" to MANAGER))
        val moved = json.readTree(drive().post().uri("/tmp/move").contentType(MediaType.APPLICATION_JSON).body(request).retrieve().body(String::class.java))
        return moved.path(tempId).path("name").asString() != tempId
    }

    private fun get(client: RestClient, uri: String): JsonNode = json.readTree(client.get().uri(uri).retrieve().body(String::class.java))

    private fun send(client: RestClient, method: HttpMethod, uri: String, body: Any?): JsonNode {
        val spec = client.method(method).uri(uri)
        if (body != null) spec.contentType(MediaType.APPLICATION_JSON).body(json.writeValueAsString(body))
        return json.readTree(spec.retrieve().body(String::class.java))
    }

    private fun status(client: RestClient, method: HttpMethod, uri: String, body: Any? = null): Int {
        val spec = client.method(method).uri(uri)
        if (body != null) spec.contentType(MediaType.APPLICATION_JSON).body(json.writeValueAsString(body))
        return spec.exchange { _, response -> response.statusCode.value() }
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
        /** The wiki the articles are written in, created once for the class under this run's tenant. */
        private var wikiId: UUID? = null
    }
}
