package de.braretix.wikiservice.ai.chatbot.business

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.MediaType
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient

@Service
class SemanticSearchConnector(@param:Qualifier("searchRestClient") private val searchRestClient: RestClient) {

    /**
     * Never fails because of the remote call. A transport or parse error and a search with no hits
     * both give an empty list, and the log is the only way to tell them apart.
     */
    fun semanticSearch(query: String, maxK: Int = 10): List<DocumentChunk> {
        LOG.info("Semantic search documents for $query with $maxK")

        val chunks: List<ChunkDto> = callSearch(query, maxK)
        LOG.info("semanticSearch returns " + chunks.size + " chunks.")

        return toDocumentChunks(chunks)
    }

    /**
     * Query and count are passed as URI template variables, so the RestClient encodes them and no
     * request body is sent. A null response body becomes an empty list, and any Exception is
     * caught here.
     */
    private fun callSearch(query: String, maxK: Int): List<ChunkDto> {
        try {
                return searchRestClient
                    .post()
                    .uri("/api/search/experimentalSemanticSearch?query={query}&count={count}", query, maxK)
                    .contentType(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON)
                    .retrieve()
                    .body(object : ParameterizedTypeReference<List<ChunkDto>>() {})
                    ?: emptyList()
        } catch (e: Exception) {
            LOG.error("semanticSearch for $query with $maxK has error", e)
            return emptyList()
        }
    }

    companion object {
        var LOG: Logger = LoggerFactory.getLogger(SemanticSearchConnector::class.java)

        enum class ContentScope {
            CHUNK, FULL_DOCUMENT
        }

        data class DocumentChunk(
            val documentId: String,
            val chunkIndex: Int,
            val title: String,
            val content: String,
            val score: Double,
            val documentUri: String,
            val contentScope: ContentScope
        )

        /**
         * Wire shape of one search hit. distance is read from the response but is not carried into
         * DocumentChunk.
         */
        data class ChunkDto(
            val documentId: String,
            val chunkIndex: Int,
            val title: String,
            val content: String,
            val distance: Double,
            val score: Double,
            val contentScope: ContentScope
        )

        // Builds the link to the source of a chunk from the type prefix of its document id.
        private fun toUri(doc: ChunkDto): String {
            /**
             * Example: a documentId of "POST,42" becomes "/just/news/posts/42". A wiki article
             * keeps its full id, prefix included, in the path. An id with none of the three
             * prefixes is returned as it is.
             */
            if (doc.documentId.startsWith("WIKI_ARTICLE,")) {
                return "/just/wiki/articles/" + doc.documentId
            }
            if (doc.documentId.startsWith("POST,")) {
                return "/just/news/posts/" + doc.documentId.replace("POST,", "")
            }
            if (doc.documentId.startsWith("DRIVE_DOCUMENT,")) {
                return "/just/ai/chat?previewDocumentId=" + doc.documentId.replace("DRIVE_DOCUMENT,", "")
            }
            return doc.documentId
        }

        /**
         * Keeps the order and count of the server's results and changes no score.
         */
        private fun toDocumentChunks(chunks: List<ChunkDto>): List<DocumentChunk> {
            return chunks
                .map { doc ->
                    DocumentChunk(
                        documentId = doc.documentId,
                        chunkIndex = doc.chunkIndex,
                        title = doc.title,
                        content = doc.content,
                        score = doc.score,
                        documentUri = toUri(doc),
                        contentScope = doc.contentScope
                    )
                }
        }
    }
}
