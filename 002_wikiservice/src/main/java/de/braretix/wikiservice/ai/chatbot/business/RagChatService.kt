/*
 * Answers one chat message and attaches the sources the answer actually cites. Each call gets a
 * new evidence collector and a new assistant from the factory. After the assistant replies, the
 * markdown answer is scanned for reference links. Each cited number is used as a zero-based index
 * into the collected evidence list, and each hit is turned into a Source returned with the answer.
 */
package de.braretix.wikiservice.ai.chatbot.business

import de.braretix.wikiservice.ai.chatbot.controller.ChatRequest
import de.braretix.wikiservice.ai.chatbot.controller.ChatResponse
import de.braretix.wikiservice.ai.chatbot.controller.Source
import de.braretix.wikiservice.ai.chatbot.model.EvidenceItem
import de.braretix.wikiservice.authorization.AuthContext

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

import kotlin.text.Regex

@Suppress("unused")
@Service
open class RagChatService(
  private val assistantFactory: RagAssistantFactory,
  @Value("\${just.common.aiAssistantAllowed:false}") val allowAiAssistant: Boolean
) {

  open fun chat(req: ChatRequest, authContext: AuthContext): ChatResponse {
    // The flag defaults to false, so unless configured every call throws IllegalStateException
    // here.
    check(allowAiAssistant) { "AI assistant is not enabled." }

    // A per-call collector keeps evidence from separate requests apart.
    val evidenceCollector = EvidenceCollector()
    val assistant = assistantFactory.create(authContext, evidenceCollector)

    val answer = assistant.chat(req.chatId, req.message)
    val usedRefNumbers = extractUsedRefNumbers(answer)

    // Numbers outside the list are silently dropped; with 3 items, ref 2 maps to the third item
    // and ref 5 yields nothing.
    val sources: List<Source> = usedRefNumbers.mapNotNull { refNumber ->
      evidenceCollector.items.getOrNull(refNumber)?.toSource(refNumber)
    }

    LOG.info("Evidence list: ${evidenceCollector.items.size}, filtered sources: ${sources.size}, extracted refNum: ${usedRefNumbers.joinToString(", ")}.")

    return ChatResponse(answer, sources)
  }

  companion object {
    private val LOG = LoggerFactory.getLogger(RagChatService::class.java)

    /**
     * Group 1 is the label and group 2 the ref number, with whitespace allowed, so "[ 3 ](ref: 3)"
     * matches.
     */
    private val REF_LINK_REGEX =
      Regex("""\[\s*(\d+)\s*]\(ref:\s*(\d+)\s*\)""")

    // Only links whose label matches the ref number are counted.
    fun extractUsedRefNumbers(answerMarkdown: String): Set<Int> =
      REF_LINK_REGEX.findAll(answerMarkdown)
        .mapNotNull { m ->
          val label = m.groupValues[1].toInt()
          val ref = m.groupValues[2].toInt()
          // toSet drops repeated citations but keeps first-appearance order, so sources follow the
          // order the answer first cites them.
          if (label == ref) ref else null
        }
        .toSet()

    /**
     * The Source carries the number as cited plus the item's refId, title, uri and content.
     */
    private fun EvidenceItem.toSource(refNum: Int): Source = when (this) {
      is EvidenceItem.InternalDocChunk ->
        Source(refNum,
          refId(),
          this.title,
          this.uri,
          content,
        )
    }

    class EvidenceCollector {
      var items: List<EvidenceItem> = emptyList()
        private set

      /**
       * The whole list is replaced rather than appended to, so a later call overwrites earlier
       * evidence.
       */
      fun onEvidenceCollected(items: List<EvidenceItem>) {
        this.items = items
      }
    }
  }
}
