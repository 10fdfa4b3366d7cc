/*
 * Talks to a separate AI service over HTTP with two calls: a blocking per-tenant availability
 * check, and a streaming generation call that turns the service's server-sent events into typed
 * LlmStreamEvent values. The streaming call posts both prompts as JSON and reads each SSE frame's
 * data as a raw string. It then parses that string according to the frame's event name. Unnamed or
 * unknown frames are dropped, while error frames and data that cannot be parsed end the Flux with
 * an exception.
 */
package de.braretix.wikiservice.ai.assistant.business

import tools.jackson.databind.ObjectMapper
import de.braretix.wikiservice.exception.BadGatewayException
import de.braretix.wikiservice.exception.BadLlmCredentials
import de.braretix.wikiservice.exception.RateLimitException
import de.braretix.wikiservice.model.TenantId
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.MediaType
import org.springframework.http.codec.ServerSentEvent
import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.client.WebClient
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@Service
open class AiConnector(
    @Value("\${just.ai.baseUrl:https://localhost:8003/ai}")
    private val aiBaseUrl: String,
    webClientBuilder: WebClient.Builder,
    private val objectMapper: ObjectMapper,
) {

    companion object {
        private val LOG = LoggerFactory.getLogger(AiConnector::class.java)
        /**
         * Keeps the full generic type so each frame's data is decoded as a plain String; the typed
         * payload is parsed afterwards by objectMapper, once the event name is known.
         */
        private val SSE_TYPE = object : ParameterizedTypeReference<ServerSentEvent<String>>() {}
    }

    /**
     * Built once at construction and shared by both calls, which then give only relative paths
     * under the configured base URL.
     */
    private val webClient: WebClient = webClientBuilder
        .baseUrl(aiBaseUrl)
        .build()

    /**
     * Sealed, so a `when` over these events can be exhaustive; Thinking keeps its blockId so
     * callers can tell separate thinking blocks apart.
     */
    sealed interface LlmStreamEvent {
        data class Text(val text: String) : LlmStreamEvent
        data class Thinking(val blockId: String, val text: String) : LlmStreamEvent
        data class Done(val finishReason: String?) : LlmStreamEvent
    }

    data class GenerateStreamRequest(
        val systemPrompt: String, val prompt: String
    )

    data class TextEventPayload(val text: String)

    data class ThinkingEventPayload(val blockId: String, val text: String)

    data class DoneEventPayload(val finishReason: String? = null)

    data class ErrorEventPayload(
        val type: String,
        val message: String,
    )

    /**
     * Blocks the calling thread until the service answers. An empty body counts as unavailable,
     * while an HTTP error status raises the exception from retrieve() instead of returning false.
     */
    open fun isAvailable(tenantId: TenantId): Boolean {
        return webClient.get()
            .uri { uri ->
                uri.path("/internal/llm/available")
                    .queryParam("tenantId", tenantId.toString())
                    .build()
            }
            .retrieve()
            .bodyToMono(object : ParameterizedTypeReference<Boolean>() {})
            .block() ?: false
    }

    /**
     * The returned Flux is cold: no request is sent until it is subscribed, and each new
     * subscription posts the request again.
     */
    open fun generateTextStream(tenantId: TenantId, systemPrompt: String, prompt: String): Flux<LlmStreamEvent> {
        val request = GenerateStreamRequest(
            systemPrompt = systemPrompt, prompt = prompt
        )
        return webClient.post()
            .uri { uri ->
                uri.path("/internal/llm/generate/stream")
                    .queryParam("tenantId", tenantId.toString())
                    .build()
            }
            .contentType(MediaType.APPLICATION_JSON)
            .accept(MediaType.TEXT_EVENT_STREAM)
            .bodyValue(request)
            .retrieve()
            .bodyToFlux(SSE_TYPE)
            .flatMap {
                // Each frame yields a Mono: an empty one drops the frame, and an error one
                // terminates the whole stream.
                toLlmStreamEvent(it)
            }
            .doOnSubscribe { LOG.debug("Starting AI stream for tenant {}", tenantId) }
            .doOnCancel { LOG.debug("AI stream cancelled for tenant {}", tenantId) }
    }

    private fun toLlmStreamEvent(sse: ServerSentEvent<String>): Mono<LlmStreamEvent> {
        val eventType = sse.event()
        // Frames without an event name produce nothing, so they never reach the parsing below.
        if (eventType.isNullOrBlank()) return Mono.empty()

        val data = sse.data()

        return try {
            when (eventType) {
                "thinking" -> {
                    val p = objectMapper.readValue(data, ThinkingEventPayload::class.java)
                    Mono.just(LlmStreamEvent.Thinking(p.blockId, p.text))
                }

                "text" -> {
                    val p = objectMapper.readValue(data, TextEventPayload::class.java)
                    Mono.just(LlmStreamEvent.Text(p.text))
                }

                "done" -> {
                    val p = objectMapper.readValue(data, DoneEventPayload::class.java)
                    Mono.just(LlmStreamEvent.Done(p.finishReason))
                }

                "error" -> {
                    val p = objectMapper.readValue(data, ErrorEventPayload::class.java)
                    // Maps the service's error code to a domain exception and replaces a blank
                    // message with a default text. For example, type "BAD_LLM_CREDENTIALS" with
                    // message "" fails the stream with BadLlmCredentials("Bad llm credentials").
                    when (p.type) {
                        "RATE_LIMIT_EXCEPTION" -> Mono.error(
                            RateLimitException(p.message.ifBlank { "Rate limit or quota exceeded" })
                        )

                        "BAD_LLM_CREDENTIALS" -> Mono.error(
                            BadLlmCredentials(p.message.ifBlank { "Bad llm credentials" })
                        )

                        "BAD_GATEWAY_EXCEPTION" -> Mono.error(
                            BadGatewayException(p.message.ifBlank { "Unknown error" })
                        )

                        else -> Mono.error(
                            IllegalStateException(p.message.ifBlank { "Unknown AI stream error" })
                        )
                    }
                }

                else -> {
                    // Unknown event names are only logged, so the stream keeps going when the
                    // service sends extra event types.
                    LOG.debug("Ignoring unknown SSE event type={} data={}", eventType, data)
                    Mono.empty()
                }
            }
        } catch (e: Throwable) {
            // Only exceptions thrown while parsing reach here, such as malformed JSON or missing
            // data. The Mono.error values built in the error branch are returned, not thrown, so
            // they are not wrapped.
            Mono.error(IllegalStateException("Could not parse SSE event '$eventType': $data", e))
        }
    }
}
