/*
 * Supplies evidence for a chat turn from semantic search. It first has the rewriter turn the chat
 * history and the user's text into a search query. If the rewrite says clarification is needed, it
 * returns nothing. Otherwise it searches with the rewritten query and the configured maxK, and
 * wraps each hit as an internal document chunk tagged with this provider's id.
 */
package de.braretix.wikiservice.ai.chatbot.business

import de.braretix.wikiservice.ai.chatbot.model.EvidenceItem
import org.slf4j.LoggerFactory

class SemanticSearchEvidenceProvider(
    private val rewriter: SemanticSearchQueryRewriter,
    private val semanticSearchConnector: SemanticSearchConnector,
    private val maxK: Int
) : EvidenceProvider {
    override val id: String = "semantic-search"

    override fun provide(input: EvidenceProvider.Companion.EvidenceProviderInput): List<EvidenceItem> {
        val rewrite = rewriter.rewrite(input.historyText, input.userText)
        LOG.info("SemanticSearchEvidenceProvider rewrite result: {}.", rewrite)

        // No search is made in this case, and the result is an empty list rather than an error.
        if (rewrite.needsClarification) {
            return emptyList()
        }

        // The user's raw text is not used as the query; only the rewritten precisionQuery is
        // searched.
        val chunks = semanticSearchConnector
            .semanticSearch(
                query = rewrite.precisionQuery,
                maxK = maxK
            )
        // Each item carries this provider's id and the chunk's link as uri.
        return chunks.map { chunk ->
            EvidenceItem.InternalDocChunk(
                providerId = id,
                documentId = chunk.documentId,
                chunkIndex = chunk.chunkIndex,
                title = chunk.title,
                uri = chunk.documentUri,
                score = chunk.score,
                content = chunk.content
            )
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(SemanticSearchEvidenceProvider::class.java)
    }
}
