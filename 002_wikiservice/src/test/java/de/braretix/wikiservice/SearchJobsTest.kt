package de.braretix.wikiservice

import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.model.ProfileId
import java.util.UUID
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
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

/**
 * The search index kept current (J42) as the search stand-in holds it, the editor's link status answered from it (J14)
 * and the Solr health check against the stand-in's ping (J50).
 */
class SearchJobsTest : JobTest() {

    @Value("\${spring.embedded.kafka.brokers}")
    private lateinit var brokers: String

    @Autowired
    private lateinit var profileService: ProfileService

    private val json = JsonMapper.builder().build()

    @BeforeEach
    fun profiles() {
        if (profilesPublished) return
        KafkaProducer(mapOf<String, Any>(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to brokers), StringSerializer(), StringSerializer()).use { producer ->
            val profile = mapOf(
                "id" to "$MANAGER", "email" to null, "fullName" to "Person $MANAGER", "firstName" to "Person", "lastName" to "$MANAGER",
                "profileHash" to null, "imageUrl" to "", "active" to true, "blocked" to false, "deleted" to false,
            )
            producer.send(ProducerRecord("just.persons", "PROFILE,$MANAGER", json.writeValueAsString(profile))).get()
        }
        eventually { assertThat(profileService.findById(ProfileId(MANAGER))).isNotNull() }
        profilesPublished = true
    }

    @Test
    fun `J42 created and updated wikis and articles reach the search service's index`() {
        val title = "Indexed ${UUID.randomUUID()}"
        val wiki = createWiki(title)
        eventually { assertThat(held("WIKI_WIKI,$wiki")?.path("name")?.asString()).isEqualTo(title) }

        send(HttpMethod.PUT, "/api/wikis/WIKI_WIKI,$wiki", mapOf("title" to "$title renamed", "description" to "d"))
        eventually { assertThat(held("WIKI_WIKI,$wiki")?.path("name")?.asString()).isEqualTo("$title renamed") }

        val article = createArticle(wiki, "Findable article", "The body of the findable article")
        eventually {
            val doc = held("WIKI_ARTICLE,$article")
            assertThat(doc?.path("name")?.asString()).isEqualTo("Findable article")
            assertThat(doc?.path("content")?.asString()).isEqualTo("The body of the findable article")
            assertThat(doc?.path("parentId")?.asString()).isEqualTo("WIKI_WIKI,$wiki")
        }

        send(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$article/publish", mapOf("title" to "Republished", "content" to doc("x"), "textContent" to "New body"))
        eventually {
            val doc = held("WIKI_ARTICLE,$article")
            assertThat(doc?.path("name")?.asString()).isEqualTo("Republished")
            assertThat(doc?.path("content")?.asString()).isEqualTo("New body")
        }
    }

    @Test
    fun `J14 link status tells existing articles from deleted and unknown ones`() {
        val wiki = createWiki("Links ${UUID.randomUUID()}")
        val kept = createArticle(wiki, "Kept", "kept")
        val deleted = createArticle(wiki, "Deleted", "deleted")
        val unknown = "WIKI_ARTICLE,${UUID.randomUUID()}"
        eventually { assertThat(held("WIKI_ARTICLE,$deleted")).isNotNull() }

        send(HttpMethod.DELETE, "/api/articles/WIKI_ARTICLE,$deleted", null)
        val ids = listOf("WIKI_ARTICLE,$kept", "WIKI_ARTICLE,$deleted", unknown, "WIKI_WIKI,$wiki")
        eventually {
            val status = send(HttpMethod.POST, "/api/prosemirror/linkStatus/", ids)
            assertThat(ids.associateWith { status.path(it).asBoolean() })
                .isEqualTo(mapOf("WIKI_ARTICLE,$kept" to true, "WIKI_ARTICLE,$deleted" to false, unknown to false, "WIKI_WIKI,$wiki" to true))
        }
        // another tenant's links do not exist for this one
        val foreign = api(MANAGER, UUID.randomUUID()).post().uri("/api/prosemirror/linkStatus/")
            .contentType(MediaType.APPLICATION_JSON).body(json.writeValueAsString(listOf("WIKI_ARTICLE,$kept")))
            .exchange { _, response -> response.statusCode.value() to response.bodyTo(String::class.java) }
        assertThat(foreign.first).isEqualTo(200)
        assertThat(json.readTree(foreign.second).path("WIKI_ARTICLE,$kept").asBoolean()).isFalse()
    }

    @Test
    fun `J50 the health endpoint reports Solr up from the ping`() {
        val health = json.readTree(internal().get().uri("/actuator/health/solr").retrieve().body(String::class.java))
        assertThat(health.path("status").asString()).isEqualTo("UP")
        assertThat(health.path("details").path("baseUrl").asString()).isEqualTo("http://localhost:${standIns.port}/solr/common")
    }

    /** The document the search stand-in holds for [id] in this run's tenant, as its search answers it. */
    private fun held(id: String): JsonNode? {
        val answer = RestClient.create("http://localhost:${standIns.port}/search").post().uri("/internal/search")
            .contentType(MediaType.APPLICATION_JSON)
            .body(json.writeValueAsString(mapOf("tenantId" to "TENANT,$TENANT", "ids" to listOf(id))))
            .retrieve().body(String::class.java)
        return json.readTree(answer).path("results").firstOrNull()
    }

    private fun createWiki(title: String): String =
        send(HttpMethod.POST, "/api/wikis", mapOf("title" to title, "description" to "d")).path("id").asString()

    private fun createArticle(wiki: String, title: String, text: String): String =
        send(HttpMethod.POST, "/api/articles", mapOf("parentId" to "WIKI_WIKI,$wiki", "title" to title, "content" to doc(text), "textContent" to text, "isDraft" to false))
            .path("id").asString()

    private fun doc(text: String) = json.writeValueAsString(
        mapOf("type" to "doc", "content" to listOf(mapOf("type" to "paragraph", "content" to listOf(mapOf("type" to "text", "text" to text))))),
    )

    private fun send(method: HttpMethod, uri: String, body: Any?): JsonNode {
        val spec = api().method(method).uri(uri)
        if (body != null) spec.contentType(MediaType.APPLICATION_JSON).body(json.writeValueAsString(body))
        return json.readTree(spec.retrieve().body(String::class.java))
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
        @Volatile
        private var profilesPublished = false
    }
}
