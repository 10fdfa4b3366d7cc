/*
 * Exposes a search tool that a langchain4j agent can call: semanticSearch bounds the requested
 * result count, callSearch posts the query to a search endpoint through the injected RestClient,
 * and the scored chunks come back. A relevance gate then returns either all chunks or none.
 * Returned chunks are mapped to DocumentChunk with a link built from the document id.
 */
package de.braretix.wikiservice.ai.chatbot.business

import dev.langchain4j.agent.tool.Tool
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.MediaType
import org.springframework.web.client.RestClient

class SemanticSearchTools(
    private val restClient: RestClient,
    private val minScore: Double = 0.4
) {
    @Tool("Searches the company's documents. IMPORTANT: This tool is context-free. Provide a standalone query.")
    fun semanticSearch(query: String, topK: Int? = null): List<DocumentChunk> {
        LOG.info("Semantic search documents for $query with $topK")

        // A missing topK becomes 10 and any value is clamped to 1..20, so 0 becomes 1 and 50
        // becomes 20.
        val effectiveTopK = (topK ?: 10).coerceIn(1, 20)
        val chunks = callSearch(query, effectiveTopK)
        LOG.info("semanticSearch returns ${chunks.size} chunks.")
        // Drop all results when even the best match is below the threshold
        val best = chunks.maxOfOrNull { it.score } ?: 0.0
        // An empty result gives best 0.0, which falls below the default 0.4, so an empty list is
        // returned. Once the best score passes, weaker chunks stay as well: scores 0.5 and 0.1 are
        // both returned.
        return if (best < minScore) emptyList() else chunks.toDocumentChunks()
    }

    /**
     * Any exception is logged and turned into an empty list, as is a null body, so callers see a
     * failure exactly like "no hits".
     */
    private fun callSearch(query: String, topK: Int): List<ChunkDto> = try {
        restClient.post()
            .uri("/api/search/experimentalSemanticSearch?query={query}&count={count}", query, topK)
            .contentType(MediaType.APPLICATION_JSON)
            .accept(MediaType.APPLICATION_JSON)
            .retrieve()
            .body(object : ParameterizedTypeReference<List<ChunkDto>>() {})
            .orEmpty()
    } catch (e: Exception) {
        LOG.error("semanticSearch for $query with $topK has error", e)
        emptyList()
    }

    companion object {
        var LOG: Logger = LoggerFactory.getLogger(SemanticSearchTools::class.java)

        data class ChunkDto(
            val documentId: String,
            val chunkIndex: Int,
            val title: String,
            val content: String,
            val distance: Double,
            val score: Double
        )

        data class DocumentChunk(
            val documentId: String,
            val chunkIndex: Int,
            val title: String,
            val content: String,
            val score: Double,
            val documentUri: String
        )

        /**
         * Wiki ids keep their prefix in the path, while post and drive ids lose it: "POST,42"
         * becomes "/just/news/posts/42". Ids with other prefixes pass through unchanged.
         */
        private fun ChunkDto.toUri(): String =
            if (this.documentId.startsWith("WIKI_ARTICLE,"))
                "/just/wiki/articles/${this.documentId}"
            else if (this.documentId.startsWith("POST,"))
                "/just/news/posts/${this.documentId.replace("POST,", "")}"
            else if (this.documentId.startsWith("DRIVE_DOCUMENT,"))
                "/just/ai/chat?previewDocumentId=${this.documentId.replace("DRIVE_DOCUMENT,", "")}"
            else
                this.documentId

        /**
         * Every field is copied except distance, which is dropped.
         */
        private fun List<ChunkDto>.toDocumentChunks(): List<DocumentChunk> = map { doc ->
            DocumentChunk(
                documentId = doc.documentId,
                chunkIndex = doc.chunkIndex,
                title = doc.title,
                content = doc.content,
                score = doc.score,
                documentUri = doc.toUri()
            )
        }
    }
}
