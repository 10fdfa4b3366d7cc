package de.braretix.wikiservice

import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.model.ProfileId
import de.braretix.jwtfilter.MintToken
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.time.Duration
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
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.http.MediaType
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * The writing assistant streamed from the AI service stand-in (J27), a tenant's LLM settings read from the tenants
 * topic (J41) and the RAG chat answering from the search stand-in with the OpenAI stand-in (J28).
 */
class AiJobsTest : JobTest() {

    @Value("\${spring.embedded.kafka.brokers}")
    private lateinit var brokers: String

    @LocalServerPort
    private var port = 0

    @Autowired
    private lateinit var profileService: ProfileService

    private val json = JsonMapper.builder().build()

    @BeforeEach
    fun profiles() {
        if (profilesPublished) return
        producer().use { producer ->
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
    fun `J27 the generated text streams as server-sent events, a rate-limit error event of the AI service answers 429`() {
        val (status, body, aborted) = generate("Make it loud", "the quick brown fox jumps")
        assertThat(status).isEqualTo(200)
        assertThat(aborted).isFalse()
        assertThat(data(body).joinToString("")).isEqualTo("THE QUICK BROWN FOX JUMPS")

        val (errorStatus, errorBody, errorAborted) = generate("Make it loud [rate-limit]", "the quick brown fox")
        // the error comes before any text, so it still sets the answer's status
        assertThat(errorStatus).isEqualTo(429)
        assertThat(errorAborted).isFalse()
        assertThat(data(errorBody)).isEmpty()
    }

    @Test
    fun `J41 J28 the RAG chat answers with the tenant's LLM and cites the documents found`() {
        val topic = "Zebrafish${UUID.randomUUID().toString().take(8)}"
        val wiki = api().post().uri("/api/wikis").contentType(MediaType.APPLICATION_JSON)
            .body(json.writeValueAsString(mapOf("title" to "$topic husbandry", "description" to "d")))
            .retrieve().body(String::class.java).let { json.readTree(it).path("id").asString() }
        publishTenant()

        eventually {
            val answer = chat("How does $topic husbandry work?")
            assertThat(answer.path("answer").asString()).contains("$topic husbandry")
            val source = answer.path("sources").single { "WIKI_WIKI,$wiki" in it.path("sourceId").asString() }
            assertThat(source.path("title").asString()).isEqualTo("$topic husbandry")
        }
    }

    private fun chat(message: String): JsonNode =
        json.readTree(
            api().post().uri("/api/experimental/rag/chat").contentType(MediaType.APPLICATION_JSON)
                .body(json.writeValueAsString(mapOf("chatId" to UUID.randomUUID().toString(), "message" to message)))
                .retrieve().body(String::class.java),
        )

    /**
     * Status and body of the stream, read with a read timeout so a stream that never ends fails; a stream the server
     * breaks off reads as far as it came, with `aborted` set.
     */
    private fun generate(instruction: String, text: String): Triple<Int, String, Boolean> {
        val connection = URI("http://localhost:$port/api/ai/generateText").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.readTimeout = 20_000
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "text/event-stream")
        connection.setRequestProperty("just-token", MintToken.mint(SECRET, MANAGER, TENANT, Duration.ofHours(1)))
        connection.outputStream.use { it.write(json.writeValueAsBytes(mapOf("instruction" to instruction, "text" to text))) }
        val status = connection.responseCode
        val body = StringBuilder()
        val aborted = try {
            (if (status < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { reader ->
                reader.lineSequence().forEach { body.appendLine(it) }
            }
            false
        } catch (e: SocketTimeoutException) {
            throw e
        } catch (e: IOException) {
            true
        }
        return Triple(status, body.toString(), aborted)
    }

    /** The data of the server-sent events of [body]. */
    private fun data(body: String): List<String> = body.lines().filter { it.startsWith("data:") }.map { it.removePrefix("data:") }

    /** The tenant record as the admin service writes it, with the DeepL key the translation jobs use. */
    private fun publishTenant() {
        val tenant = mapOf(
            "id" to "TENANT,$TENANT", "name" to "Tenant $TENANT", "deeplKey" to "deepl-test-key",
            "llmSettings" to mapOf("url" to "http://localhost:${standIns.port}/openai/v1", "apiKey" to "sk-test", "model" to "stand-in"),
        )
        producer().use { it.send(ProducerRecord("just.tenants", "TENANT,$TENANT", json.writeValueAsString(tenant))).get() }
    }

    private fun producer() = KafkaProducer(mapOf<String, Any>(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to brokers), StringSerializer(), StringSerializer())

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
