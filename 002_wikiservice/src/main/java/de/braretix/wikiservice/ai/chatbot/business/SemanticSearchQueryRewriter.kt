/*
 * Turns a user's chat message into several search queries by sending one fixed instruction prompt,
 * followed by the conversation and the message, to a chat model. The reply is parsed as JSON into
 * a RewriteResult. Each rewrite call is a single model round trip and keeps no state between
 * calls, apart from the shared mapper.
 */
package de.braretix.wikiservice.ai.chatbot.business

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import dev.langchain4j.model.chat.ChatModel

class SemanticSearchQueryRewriter(
    private val model: ChatModel
) {

    companion object {

        /**
         * Fixed instructions that set the JSON keys the reply must contain. The keys must stay in
         * step with the property names of RewriteResult, because the reply is parsed straight into
         * that class.
         */
        private val REWRITE_INSTRUCTION_PROMPT = """


            You are a query rewriter for internal search in a company's intranet (RAG).

            You must produce FOUR retrieval queries:

            - precisionQuery: minimal rewrite optimized for semantic precision.
            - recallQuery: optional query optimized for semantic recall.
            - bm25Query: mandatory lexical query optimized for BM25 retrieval.
            - domainScopedQuery: optional query that narrows search to a likely internal domain, department, or policy area.

            IMPORTANT:
            The LLM answering stage will receive the original user message.
            These queries are ONLY used for retrieval.
            Do NOT attempt to optimize them for answer generation.

            ---------------------------------------------------------------------

            PRECISION QUERY RULES:
            - Perform the smallest possible modification.
            - If the user message is already a clear standalone query, DO NOT rewrite it.
            - Prefer returning the original message unchanged.
            - Only resolve pronouns or missing referents if necessary.
            - Keep natural language form.
            - Optimize for semantic precision (embedding-based retrieval).

            ---------------------------------------------------------------------

            RECALL QUERY RULES:
            - Optional.
            - Use only if the query is short, generic, or refers to a common internal process.
            - May be compact or lightly keyword-oriented.
            - Must stay concise (max 12 tokens).
            - Must not broaden beyond the original intent.
            - Add only high-signal internal terms that improve semantic recall.

            ---------------------------------------------------------------------

            BM25 QUERY RULES (MANDATORY):
            - Always produce a bm25Query.
            - This query is optimized for lexical search (BM25).
            - Must be keyword-style (NOT a full sentence).
            - Use 3–8 highly relevant lexical anchors.
            - Prefer terms likely to appear verbatim in documents (e.g., process names, policy terms, system names, official terminology).
            - Do NOT simply copy the precisionQuery.
            - Do NOT create long synonym lists.
            - Do NOT broaden beyond the original intent.
            - Focus on high-discriminative terms.

            ---------------------------------------------------------------------

            DOMAIN-SCOPED QUERY RULES:
            - Optional.
            - Only produce if a specific internal domain/area is strongly implied.
            - Do not invent unknown internal names.
            - Keep short and high-signal.

            ---------------------------------------------------------------------

            CLARIFICATION POLICY:
            - needsClarification=false by default.
            - Only set true for real hard blockers (ambiguity between clearly different internal entities, missing mandatory discriminator, unresolved acronym).

            ---------------------------------------------------------------------

            Output JSON only:

            {
              "precisionQuery": "...",
              "recallQuery": null or "...",
              "bm25Query": "...",
              "domainScopedQuery": null or "...",
              "resolvedTopic": null or "...",
              "needsClarification": true/false
            }


        """.trimIndent()

        /**
         * Target of the JSON parse. The recall query, domain-scoped query and resolved topic are
         * nullable, matching the prompt's "null or" entries. The precision query and bm25 query
         * are non-null, so a reply that omits them or sets them to null fails the parse.
         */
        data class RewriteResult(
            val precisionQuery: String,
            val recallQuery: String?,
            val bm25Query: String,
            val domainScopedQuery: String?,
            val resolvedTopic: String?,
            val needsClarification: Boolean,
        )

    }

    /**
     * One mapper, built once and reused for every rewrite call. It has the Kotlin module
     * registered, so it can build RewriteResult through its constructor.
     */
    private val om: ObjectMapper = jacksonObjectMapper()

    fun rewrite(chatHistory: String, userMessage: String): RewriteResult {
        // The history and the message are appended right after the instructions with no separator
        // of their own. Either string is inserted as given, even when it is empty.
        val prompt = REWRITE_INSTRUCTION_PROMPT +
                "Conversation context:\n$chatHistory\n\n" +
                "User message\n" +
                "$userMessage\n"

        // trim strips only surrounding whitespace. Any other text around the JSON object, such as
        // prose or code fences, stays in the string.
        val json = model.chat(prompt).trim()
        // The type argument is inferred from the RewriteResult return type. If the reply is not a
        // matching JSON object, readValue throws, and the exception passes to the caller.
        return om.readValue(json)
    }

}
