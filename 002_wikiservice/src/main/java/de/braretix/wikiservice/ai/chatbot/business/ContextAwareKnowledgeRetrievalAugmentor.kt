/*
 * Enriches each user message with evidence before it reaches the chat model. Non-user messages
 * pass through untouched. For a user message, the code flattens recent chat memory into history
 * text, asks every provider in list order for evidence, and hands the combined list to the
 * collector. It then appends a numbered evidence block to the message text, and that numbering
 * lets the model's inline RefLinks be matched to the items the collector received.
 */
package de.braretix.wikiservice.ai.chatbot.business

import de.braretix.wikiservice.ai.chatbot.business.EvidenceProvider.Companion.EvidenceProviderInput
import de.braretix.wikiservice.ai.chatbot.business.RagChatService.Companion.EvidenceCollector
import de.braretix.wikiservice.ai.chatbot.model.EvidenceItem

import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.rag.AugmentationRequest
import dev.langchain4j.rag.AugmentationResult
import dev.langchain4j.rag.RetrievalAugmentor

import org.slf4j.LoggerFactory

/**
 * historyTurns caps how many chat-memory messages feed the history text; with the default 8, a
 * memory of 20 messages contributes only its last 8.
 */
class ContextAwareKnowledgeRetrievalAugmentor(
    private val providers: List<EvidenceProvider>,
    private val evidenceCollector: EvidenceCollector,
    private val historyTurns: Int = 8,
    ) : RetrievalAugmentor {

    override fun augment(request: AugmentationRequest): AugmentationResult {
        val msg = request.chatMessage()
        // Any other message type comes back with no contents, so no provider runs and the
        // collector is not notified.
        if (msg !is UserMessage) {
            return AugmentationResult.builder()
                .chatMessage(msg)
                .contents(emptyList())
                .build()
        }

        // A null chat memory yields an empty history string.
        val history = request.metadata().chatMemory()
            ?.takeLast(historyTurns)
            ?.joinToString("\n") { it.toHistoryLine() }
            ?: ""

        val input = EvidenceProviderInput(
            userText = msg.singleText(),
            historyText = history,
        )

        val items = providers.flatMap { it.provide(input) }

        // The collector gets the same list in the same order that is rendered below, so an item's
        // index here equals its RefNum.
        evidenceCollector.onEvidenceCollected(
            items
        )

        val evidenceBlock = renderEvidenceBlock(items)

        val augmentedMessage: UserMessage =
            if (evidenceBlock.isBlank()) {
                msg
            } else {
                UserMessage.from("${msg.singleText()}\n\n$evidenceBlock")
            }

        LOG.trace(
            "AUGMENTED USER MESSAGE:\n{}", augmentedMessage.singleText(),
        )

        return AugmentationResult.builder()
            .chatMessage(augmentedMessage)
            .build()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ContextAwareKnowledgeRetrievalAugmentor::class.java)

        /**
         * System and tool-result messages map to empty strings, so they still take up a blank line
         * in the joined history.
         */
        private fun ChatMessage.toHistoryLine(): String = when (this) {
            is UserMessage -> "User: ${this.singleText()}"
            is AiMessage -> "Assistant: ${this.text()}"
            is SystemMessage -> ""
            is ToolExecutionResultMessage -> ""
            else -> this.toString()
        }

        private fun renderEvidenceBlock(items: List<EvidenceItem>): String {
            // Numbering starts at 0: three items get RefNum 0, 1 and 2, and the second carries the
            // link "[[1](ref:1)]".
            var refNumber = 0
            return buildString {
                appendLine("EVIDENCE BLOCK:")
                for (item in items) {
                    appendLine("=== EVIDENCE ITEM START ===")
                    appendLine("RefNum: $refNumber")
                    appendLine("RefLink: [[$refNumber](ref:$refNumber)]")
                    // This uses append rather than appendLine, so the END marker only starts a new
                    // line if the item's text ends with a line break.
                    append(item.toEvidenceString())
                    appendLine("=== EVIDENCE ITEM END ===")
                    refNumber++
                }
            }
        }
    }
}
