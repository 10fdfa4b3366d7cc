// Stand-in for an OpenAI-compatible LLM endpoint (can't be had here): see the README.
package de.braretix.stubs.server

import java.time.Instant
import java.util.UUID

/**
 * Chat completions (plain, or streamed as server-sent chunks) built from the messages: the search-query rewriter's
 * JSON when a message asks for it (`precisionQuery`), else a short answer quoting the user's question and the first
 * lines of up to two evidence items of the prompt, with their RefLinks. Keys not starting with `sk-` get 401.
 */
internal class OpenAiStandIn {

    val routes: Map<String, Route> = mapOf("POST /v1/chat/completions" to ::complete, "POST /chat/completions" to ::complete)

    private fun complete(call: Call) {
        if (call.credentials("Bearer")?.startsWith("sk-") != true) {
            return call.json(mapOf("error" to mapOf("message" to "Incorrect API key provided.", "type" to "invalid_request_error", "param" to null, "code" to "invalid_api_key")), 401)
        }
        val request = call.readJson().asMap()
        val messages = request["messages"].asList().map { it.asMap()["role"].toString() to text(it.asMap()["content"]) }
        val answer = if (messages.any { "\"precisionQuery\"" in it.second }) rewrite(messages) else reply(messages)
        val id = "chatcmpl-${UUID.randomUUID()}"
        val created = Instant.now().epochSecond
        val model = request["model"] ?: "stand-in"
        val usage = words(messages.joinToString(" ") { it.second }).size.let { prompt ->
            words(answer).size.let { mapOf("prompt_tokens" to prompt, "completion_tokens" to it, "total_tokens" to prompt + it) }
        }
        if (request["stream"] != true) {
            val choice = mapOf("index" to 0, "message" to mapOf("role" to "assistant", "content" to answer, "refusal" to null), "finish_reason" to "stop", "logprobs" to null)
            return call.json(mapOf("id" to id, "object" to "chat.completion", "created" to created, "model" to model, "choices" to listOf(choice), "usage" to usage))
        }
        val out = call.stream()
        fun chunk(choices: List<Any>, usage: Any? = null) {
            val chunk = mapOf("id" to id, "object" to "chat.completion.chunk", "created" to created, "model" to model, "choices" to choices, "usage" to usage)
            out.write("data: ${JSON.writeValueAsString(chunk)}\n\n".toByteArray())
            out.flush()
        }
        chunk(listOf(mapOf("index" to 0, "delta" to mapOf("role" to "assistant", "content" to ""), "finish_reason" to null)))
        Regex("""\S+\s*""").findAll(answer).forEach { chunk(listOf(mapOf("index" to 0, "delta" to mapOf("content" to it.value), "finish_reason" to null))) }
        chunk(listOf(mapOf("index" to 0, "delta" to emptyMap<String, Any>(), "finish_reason" to "stop")))
        if (request["stream_options"].asMap()["include_usage"] == true) chunk(emptyList(), usage)
        out.write("data: [DONE]\n\n".toByteArray())
    }

    /** The rewriter's JSON for the text after its "User message" line: its words of 4 letters or more make the keyword queries. */
    private fun rewrite(messages: List<Pair<String, String>>): String {
        val question = messages.last { "\"precisionQuery\"" in it.second }.second.substringAfterLast("User message\n").trim()
        val keywords = words(question).filter { it.length > 3 }.distinctBy { it.lowercase() }
        return JSON.writeValueAsString(
            mapOf(
                "precisionQuery" to question,
                "recallQuery" to keywords.take(12).joinToString(" ").takeIf { it.isNotEmpty() && it != question },
                "bm25Query" to keywords.take(8).joinToString(" ").ifEmpty { question },
                "domainScopedQuery" to null,
                "resolvedTopic" to keywords.take(3).joinToString(" ").ifEmpty { null },
                "needsClarification" to question.isBlank(),
            )
        )
    }

    private fun reply(messages: List<Pair<String, String>>): String {
        val user = messages.lastOrNull { it.first == "user" }?.second.orEmpty()
        val question = user.substringBefore("EVIDENCE BLOCK:").trim()
        val evidence = user.substringAfter("EVIDENCE BLOCK:", "").split("=== EVIDENCE ITEM START ===").drop(1).take(2).map { item ->
            val lines = item.substringBefore("=== EVIDENCE ITEM END ===").lines()
            fun field(name: String) = lines.firstOrNull { it.startsWith("$name: ") }?.substringAfter(": ").orEmpty()
            val body = lines.dropWhile { !it.startsWith("Score: ") }.drop(1).firstOrNull { it.isNotBlank() }.orEmpty()
            "According to \"${field("Title")}\": ${body.trim()} ${field("RefLink")}"
        }
        if (evidence.isEmpty()) return "I cannot provide a reliable answer to \"$question\" because no sufficient information was found. Which document or area should I look in?"
        return "You asked: \"$question\".\n\n" + evidence.joinToString("\n\n")
    }

    /** The text of a message's content: a string, or a list of parts of which the text parts count. */
    private fun text(content: Any?): String = when (content) {
        is String -> content
        is List<*> -> content.joinToString("\n") { it.asMap()["text"]?.toString().orEmpty() }
        else -> ""
    }
}
