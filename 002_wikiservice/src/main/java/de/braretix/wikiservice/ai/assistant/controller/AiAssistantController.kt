/*
 * Streams AI-generated text to the client as server-sent events. The endpoint opens an emitter and
 * passes the instruction, text and auth context to the application service along with three
 * callbacks. It keeps the returned handle so the generation can be cancelled. Each token becomes
 * one event, and completion closes the stream. Provider errors are translated into the service's
 * own exceptions before the emitter fails, and timeouts or emitter errors cancel generation
 * through the same handle.
 */
package de.braretix.wikiservice.ai.assistant.controller

import com.openai.errors.OpenAIServiceException
import de.braretix.wikiservice.ai.assistant.application.AiAssistantApplicationService
import de.braretix.wikiservice.ai.assistant.application.model.AiTaskRequestDto
import de.braretix.wikiservice.ai.assistant.business.AiAssistantService
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.exception.BadGatewayException
import de.braretix.wikiservice.exception.BadLlmCredentials
import de.braretix.wikiservice.exception.RateLimitException
import org.slf4j.LoggerFactory
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter
import java.util.concurrent.CompletionException

@RestController
@RequestMapping("/api/ai")
class AiAssistantController(
    private val aiAssistantApplicationService: AiAssistantApplicationService
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(AiAssistantController::class.java)
    }

    @PostMapping("/generateText", produces = ["text/event-stream"])
    fun generateText(@RequestBody aiTaskRequest: AiTaskRequestDto, authContext: AuthContext): SseEmitter {
        // A zero timeout leaves the asynchronous request without a time limit, so long generations
        // are not cut off by the container.
        val sseEmitter = SseEmitter(0)

        // Tokens may arrive before the handle is assigned, so it stays nullable
        var handle: AiAssistantService.StreamHandle? = null

        handle = aiAssistantApplicationService.generateText(
            aiTaskRequest.instruction,
            aiTaskRequest.text,
            onToken = { token ->
                try {
                    // Each token is sent as one SSE data event, in the order the callback is
                    // invoked.
                    sseEmitter.send(SseEmitter.event().data(token))
                } catch (e: Exception) {
                    // A failed send means the client is likely gone. The emitter is closed,
                    // ignoring errors from closing an already broken stream, and generation is
                    // cancelled through the handle if it is set.
                    LOG.debug("Emitter send failed (client gone): ${e.message}")
                    try { sseEmitter.complete() } catch (_: Exception) {}
                    handle?.cancel?.invoke()
                }
            },
            onComplete = {
                sseEmitter.complete()
            },
            onError = { throwable ->
                val unwrappedException =
                    if (throwable is CompletionException && throwable.cause != null) throwable.cause!!
                    else throwable
                LOG.info("Error while generating text: $unwrappedException")
                when (unwrappedException) {
                    is OpenAIServiceException -> {
                        // Maps the provider's HTTP status to the service's exceptions. For
                        // example, a 429 from an exhausted quota fails the stream with
                        // RateLimitException, a 401 fails it with BadLlmCredentials, and any other
                        // status fails it with BadGatewayException.
                        when (unwrappedException.statusCode()) {
                            401 -> sseEmitter.completeWithError(BadLlmCredentials(unwrappedException.message ?: "Bad llm credentials"))
                            429 -> sseEmitter.completeWithError(RateLimitException("Rate limit or quota exceeded"))
                            else -> sseEmitter.completeWithError(BadGatewayException(unwrappedException.message ?: "Unknown error"))
                        }
                    }
                    else -> {
                        // Errors that do not come from the provider are passed to the emitter as
                        // received.
                        sseEmitter.completeWithError(throwable)
                    }
                }
            },
            authContext
        )
        // The handle is assigned by the time the emitter callbacks registered below can fire, so
        // the non-null assertion holds there.
        val stop = {
            handle!!.cancel()
            LOG.info("SSE stopped (client disconnected/timeout/error)")
        }

        // Timeouts and emitter errors both route to stop, so generation is cancelled once the
        // client is lost.
        sseEmitter.onTimeout { stop() }
        sseEmitter.onError { stop() }
        return sseEmitter
    }
}
