/*
 * Models retrieved evidence as prompt text. Each item builds a reference id from provider, type
 * and key. It renders as a marker line holding that id, followed by the type-specific body.
 * InternalDocChunk keys itself by document id and chunk index.
 */
package de.braretix.wikiservice.ai.chatbot.model

sealed class EvidenceItem(
    open val providerId: String,
    open val type: String,
    open val key: String,
) {
    /**
     * For example, provider "wiki", document "d1" and chunk 3 give "wiki:internal_doc_chunk:d1#3".
     */
    fun refId(): String = "$providerId:$type:$key"
    fun refMarker(): String = "⟦e:${refId()}⟧"

    fun toEvidenceString(): String = buildString {
        appendLine(refMarker())
        append(renderBody())
        appendLine()
    }

    protected abstract fun renderBody(): String

    data class InternalDocChunk(
        override val providerId: String,
        val documentId: String,
        val chunkIndex: Int,
        val title: String,
        val uri: String,
        val score: Double,
        val content: String,
    ) : EvidenceItem(
        providerId = providerId,
        type = "internal_doc_chunk",
        key = "$documentId#$chunkIndex",
    ) {
        override fun renderBody(): String = buildString {
            appendLine("DocumentId: $documentId")
            appendLine("ChunkIndex: $chunkIndex")
            appendLine("Title: $title")
            appendLine("URI: $uri")
            // Rounds to three decimals, so 0.87654 prints as 0.877, using the default locale's
            // decimal separator.
            appendLine("Score: ${"%.3f".format(score)}")
            appendLine()
            appendLine(content)
            appendLine()
        }
    }
}
