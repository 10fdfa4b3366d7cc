package de.braretix.wikiservice

import de.braretix.jwtfilter.MintToken
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.time.Duration
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod

/**
 * The writing assistant streamed from the AI service stand-in, a tenant's LLM settings read from the tenants topic and
 * the RAG chat answering from the search stand-in with the OpenAI stand-in.
 */
class AiJobsTest : JobTest() {

    @Test
    fun `the generated text streams as server-sent events, a rate-limit error event of the AI service answers 429`() {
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
    fun `the RAG chat answers with the tenant's LLM and cites the documents found`() {
        val topic = "Zebrafish${UUID.randomUUID().toString().take(8)}"
        val wiki = ok(HttpMethod.POST, "/api/wikis", mapOf("title" to "$topic husbandry", "description" to "d")).path("id").asText()
        feed.tenant(TENANT, "deepl-test-key")

        eventually {
            val answer = ok(HttpMethod.POST, "/api/experimental/rag/chat", mapOf("chatId" to UUID.randomUUID().toString(), "message" to "How does $topic husbandry work?"))
            assertThat(answer.path("answer").asText()).contains("$topic husbandry")
            val source = answer.path("sources").single { "WIKI_WIKI,$wiki" in it.path("sourceId").asText() }
            assertThat(source.path("title").asText()).isEqualTo("$topic husbandry")
        }
    }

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
}
