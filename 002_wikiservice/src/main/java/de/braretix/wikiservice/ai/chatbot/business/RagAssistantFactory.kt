/*
 * Builds a fresh RAG assistant for one request from the tenant's configured chat model. The same
 * model drives a query rewriter that feeds semantic search, and that search is wrapped as the only
 * evidence provider of a retrieval augmentor. The augmentor is also given the caller's evidence
 * collector. Everything is then assembled into a langchain4j AiServices proxy for RagAssistant,
 * with shared chat memory and a date/time tool.
 */
package de.braretix.wikiservice.ai.chatbot.business

import de.braretix.wikiservice.ai.assistant.kafka.KafkaTenantAiSettingsConsumer
import de.braretix.wikiservice.authorization.AuthContext

import dev.langchain4j.service.AiServices

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
open class RagAssistantFactory(
  private val tenantConsumer: KafkaTenantAiSettingsConsumer,
  private val memoryProvider: InMemoryChatMemoryProvider,
  private val semanticSearchConnector: SemanticSearchConnector,
  @Value("\${just.ai.semantic-search.maxK:10}") private val maxK: Int,
  @Value("\${just.ai.system-prompt.rag-assistent.override:}") private val overrideSystemPrompt: String,
) {

  fun create(authContext: AuthContext, evidenceCollector: RagChatService.Companion.EvidenceCollector): RagAssistant {
    val tenantId = authContext.tenantId
    // error throws IllegalStateException, so a tenant without a chat model gets no assistant at
    // all.
    val chatModel = tenantConsumer.getChatModel(tenantId)
      ?: error("No LLM configured for tenant=$tenantId")

    val semanticRewriter = SemanticSearchQueryRewriter(chatModel)
    // maxK comes from configuration and defaults to 10 when unset.
    val semanticSearchEvidenceProvider = SemanticSearchEvidenceProvider(semanticRewriter, semanticSearchConnector, maxK)
    val contextAwareKnowledgeRetrievalAugmentor = ContextAwareKnowledgeRetrievalAugmentor(
      listOf(semanticSearchEvidenceProvider),
      evidenceCollector
    )

    return AiServices.builder(RagAssistant::class.java)
      .chatModel(chatModel)
      .systemMessageProvider {
        // An unset or whitespace-only override falls back to the built-in default prompt.
        if (overrideSystemPrompt.isBlank()) RagAssistant.DEFAULT_SYSTEM_PROMPT else overrideSystemPrompt
      }
      .chatMemoryProvider(memoryProvider)
      .storeRetrievedContentInChatMemory(false)
      .retrievalAugmentor(contextAwareKnowledgeRetrievalAugmentor)
      .tools(DateTimeTool)
      .maxSequentialToolsInvocations(2)
      .build()
  }
}
