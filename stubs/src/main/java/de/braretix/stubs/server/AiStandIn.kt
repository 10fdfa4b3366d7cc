// Stand-in for the internal AI service (can't be had here): see the README.
package de.braretix.stubs.server

import java.util.UUID

/**
 * Says the LLM is available for any tenant, and streams a "generated" text as server-sent events: the prompt's text
 * (the part after `Text:`, else after `Instruction:`) in upper case, a few words per `text` event. A prompt holding
 * one of the [ERRORS] markers answers that error event instead.
 */
internal class AiStandIn {

    val routes: Map<String, Route> = mapOf(
        "GET /internal/llm/available" to { call -> call.json(tenant(call) != null) },
        "POST /internal/llm/generate/stream" to ::generate,
    )

    private fun generate(call: Call) {
        requireNotNull(tenant(call)) { "tenantId (TENANT,<uuid>) is required" }
        val request = call.readJson().asMap()
        val prompt = request["prompt"]?.toString().orEmpty()
        val system = request["systemPrompt"]?.toString().orEmpty()
        val out = call.stream()
        fun event(name: String, data: Map<String, Any?>) {
            out.write("event: $name\ndata: ${JSON.writeValueAsString(data)}\n\n".toByteArray())
            out.flush()
        }
        val source = prompt.substringAfter("Text:\n", prompt.substringAfter("Instruction:\n"))
        event("thinking", mapOf("blockId" to UUID.randomUUID().toString(), "text" to "Rewriting ${words(source).size} words; the system prompt has ${words(system).size} words."))
        ERRORS.entries.firstOrNull { it.key in prompt }?.let { (marker, type) ->
            return event("error", mapOf("type" to type, "message" to "The prompt asked for $type with $marker"))
        }
        Regex("""\S+\s*""").findAll(source).map { it.value.uppercase() }.chunked(3).forEach { event("text", mapOf("text" to it.joinToString(""))) }
        event("done", mapOf("finishReason" to "STOP"))
    }

    private fun tenant(call: Call) = call.param("tenantId")?.takeIf { Regex("TENANT,[0-9a-fA-F-]{36}").matches(it) }

    companion object {
        val ERRORS = mapOf(
            "[rate-limit]" to "RATE_LIMIT_EXCEPTION",
            "[bad-credentials]" to "BAD_LLM_CREDENTIALS",
            "[bad-gateway]" to "BAD_GATEWAY_EXCEPTION",
        )
    }
}
