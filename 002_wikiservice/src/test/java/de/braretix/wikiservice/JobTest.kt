package de.braretix.wikiservice

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import de.braretix.jwtfilter.MintToken
import de.braretix.stubs.server.StandInServers
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.model.ProfileId
import java.time.Duration
import java.util.UUID
import kotlin.random.Random
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.http.converter.json.JacksonJsonHttpMessageConverter
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.web.client.RestClient

/**
 * Base of the job tests: the whole application, as the program joins it and with the settings of its application.yml,
 * on PostgreSQL (database wiki), an embedded Kafka broker and the stand-in servers of stubs/. Every run uses a tenant
 * of its own, so the tests share the database. Bodies and records go through the Jackson 2 mapper of the service's
 * REST side.
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = [
        "spring.kafka.bootstrap-servers=\${spring.embedded.kafka.brokers}",
        "kafka.bootstrapServers=\${spring.embedded.kafka.brokers}",
    ],
)
@EmbeddedKafka(partitions = 1)
abstract class JobTest {

    @LocalServerPort
    protected var port = 0

    @Value("\${spring.embedded.kafka.brokers}")
    protected lateinit var brokers: String

    /** The Jackson 2 mapper that RestConfiguration builds. */
    @Autowired
    protected lateinit var json: ObjectMapper

    @Autowired
    private lateinit var profileService: ProfileService

    /** The records of the people and tenant services, written to the embedded broker. */
    protected val feed: KafkaFeed get() = KafkaFeed.of(brokers, json)

    /** The manager's and the member's persons arrive on just.persons, as the people service sends them, once a run. */
    @BeforeEach
    fun persons() {
        if (personsSent) return
        feed.profile(MANAGER, "Mara", "Manager")
        feed.profile(MEMBER, "Mick", "Member")
        eventually { assertThat(listOf(MANAGER, MEMBER).map { profileService.findById(ProfileId(it)) }).doesNotContainNull() }
        personsSent = true
    }

    /** REST client of the service, signed in as [profile] of [tenant] with a minted `just-token`. */
    fun api(profile: Long = MANAGER, tenant: UUID = TENANT): RestClient =
        client().defaultHeader("just-token", MintToken.mint(SECRET, profile, tenant, Duration.ofHours(1))).build()

    /** REST client of the service without a token (the /internal endpoints). */
    fun internal(): RestClient = client().build()

    private fun client() = RestClient.builder()
        .baseUrl("http://localhost:$port")
        .messageConverters { converters -> converters.replaceAll { if (it is JacksonJsonHttpMessageConverter) MappingJackson2HttpMessageConverter(json) else it } }

    data class Answer(val status: Int, val json: JsonNode)

    /** Calls [uri] as [client], [body] sent as JSON, and reads the answer whatever its status. */
    fun call(method: HttpMethod, uri: String, body: Any? = null, client: RestClient = api()): Answer {
        val request = client.method(method).uri(uri)
        if (body != null) request.contentType(MediaType.APPLICATION_JSON).body(json.writeValueAsString(body))
        return request.exchange { _, response ->
            val text = response.bodyTo(String::class.java).orEmpty()
            Answer(response.statusCode.value(), if (text.isBlank()) NullNode.instance else json.readTree(text))
        }!!
    }

    /** The answer of a call that must succeed. */
    fun ok(method: HttpMethod, uri: String, body: Any? = null, client: RestClient = api()): JsonNode {
        val answer = call(method, uri, body, client)
        assertThat(answer.status).withFailMessage { "$method $uri: ${answer.status} ${answer.json}" }.isEqualTo(200)
        return answer.json
    }

    fun status(method: HttpMethod, uri: String, body: Any? = null, client: RestClient = api()): Int = call(method, uri, body, client).status

    /** A published article under [parent] (a typed wiki or chapter id) whose text is its title: its id. */
    fun createArticle(parent: String, title: String = "Article", client: RestClient = api()): String =
        ok(
            HttpMethod.POST, "/api/articles", mapOf(
                "parentId" to parent,
                "title" to title,
                "content" to """{"type":"doc","content":[{"type":"paragraph","content":[{"type":"text","text":"$title"}]}]}""",
                "textContent" to title,
                "isDraft" to false,
            ),
            client,
        )["id"].asText()

    fun createChapter(parent: String, title: String = "Chapter"): String =
        ok(HttpMethod.POST, "/api/chapters", mapOf("title" to title, "parentId" to parent))["id"].asText()

    /** A ProseMirror document with the given headings (id to text), the given drive images and a paragraph. */
    fun doc(vararg headings: Pair<UUID, String>, image: String? = null, image2: String? = null): String {
        val nodes = mutableListOf<Any>()
        listOfNotNull(image, image2).forEach { nodes += mapOf("type" to "image", "attrs" to mapOf("drive-id" to it)) }
        headings.forEach { (id, text) ->
            nodes += mapOf("type" to "heading", "attrs" to mapOf("level" to 1, "id" to id.toString()), "content" to listOf(mapOf("type" to "text", "text" to text)))
        }
        nodes += mapOf("type" to "paragraph", "content" to listOf(mapOf("type" to "text", "text" to "Some text")))
        return json.writeValueAsString(mapOf("type" to "doc", "content" to nodes))
    }

    fun w(id: String) = "WIKI_WIKI,$id"
    fun c(id: String) = "WIKI_CHAPTER,$id"
    fun a(id: String) = "WIKI_ARTICLE,$id"

    companion object {
        const val SECRET = "local-development-secret-of-32-bytes"

        /** Tenant manager, a member and a profile outside the tenant. */
        const val MANAGER = 1L
        const val MEMBER = 2L
        const val STRANGER = 3L

        val TENANT: UUID = UUID.randomUUID()

        val MAP = object : ParameterizedTypeReference<Map<String, Any?>>() {}
        val LIST = object : ParameterizedTypeReference<List<Map<String, Any?>>>() {}

        val standIns: StandInServers = StandInServers.start(0)

        @Volatile
        private var personsSent = false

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
                    Thread.sleep(200)
                }
            }
        }

        @JvmStatic
        @DynamicPropertySource
        fun standInProperties(registry: DynamicPropertyRegistry) {
            val base = "http://localhost:${standIns.port}"
            registry.add("just.search.url") { "$base/solr/common" }
            registry.add("just.search.service.baseUrl") { "$base/search" }
            registry.add("just.drive.api.internal") { "$base/drive/internal" }
            registry.add("just.people.api.internal") { "$base/people/internal" }
            registry.add("just.ai.baseUrl") { "$base/ai" }
            registry.add("just.wiki.toro.internal.baseUrl") { "$base/toro" }
            registry.add("just.deepl.serverUrl") { "$base/deepl" }
            registry.add("stubs.permission.tenants.$TENANT.members") { "$MANAGER,$MEMBER" }
            registry.add("stubs.permission.tenants.$TENANT.managers") { "$MANAGER" }
        }
    }
}
