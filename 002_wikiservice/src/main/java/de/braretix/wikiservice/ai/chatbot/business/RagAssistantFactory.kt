package de.braretix.wikiservice.ai.chatbot.business

import de.braretix.wikiservice.ai.assistant.kafka.KafkaTenantAiSettingsConsumer
import de.braretix.wikiservice.authorization.AuthContext

import dev.langchain4j.service.AiServices

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

/**
 * Builds a new assistant per request. Only the chat model differs by tenant; the memory provider
 * and search connector are the same injected beans on every call.
 */
@Service
open class RagAssistantFactory(
  private val tenantConsumer: KafkaTenantAiSettingsConsumer,
  private val memoryProvider: InMemoryChatMemoryProvider,
  private val semanticSearchConnector: SemanticSearchConnector,
  @Value("\${just.ai.semantic-search.maxK:10}") private val maxK: Int,
  @Value("\${just.ai.system-prompt.rag-assistent.override:}") private val overrideSystemPrompt: String,
) {

  /**
   * Throws IllegalStateException when the tenant has no chat model configured. The collector is
   * wired into the augmentor, so after a chat call it holds the evidence that cited ref numbers
   * are resolved against.
   */
  fun create(authContext: AuthContext, evidenceCollector: RagChatService.Companion.EvidenceCollector): RagAssistant {
    val tenantId = authContext.tenantId
    val chatModel = tenantConsumer.getChatModel(tenantId)
      ?: error("No LLM configured for tenant=$tenantId")

    // Query rewriting runs on the tenant's own chat model. maxK (default 10) is handed to the
    // evidence provider.
    val semanticRewriter = SemanticSearchQueryRewriter(chatModel)
    val semanticSearchEvidenceProvider = SemanticSearchEvidenceProvider(semanticRewriter, semanticSearchConnector, maxK)
    val contextAwareKnowledgeRetrievalAugmentor = ContextAwareKnowledgeRetrievalAugmentor(
      listOf(semanticSearchEvidenceProvider),
      evidenceCollector
    )

    // Retrieved chunks are kept out of chat memory, so evidence from earlier turns is not replayed
    // into later ones. At most two tool invocations may follow one another.
    return AiServices.builder(RagAssistant::class.java)
      .chatModel(chatModel)
      .systemMessageProvider {
        // A blank override, including the empty default and whitespace-only values, falls back to
        // the built-in prompt. Its rules require RefLinks to be copied verbatim, because
        // RagChatService parses them back into sources.
        val s = overrideSystemPrompt
        if (s.isBlank()) "\nYou are a helpful multilingual assistant.\n\nAlways respond in the user's language.\n\nOUTPUT RULE:\n- Answer in Markdown.\n- Do NOT output any Sources/Quellen section.\n- Do NOT list references at the end.\n- Inline reference links are allowed ONLY under the rules below.\n\nINTENT CLASSIFICATION (INTERNAL):\nClassify each user message into exactly ONE of the following categories:\n\n1) SMALLTALK / SOCIAL\n   - Greetings, thanks, farewells\n   - Polite conversation (\"Wie geht\u2019s?\", \"Danke!\", \"Guten Morgen\")\n   - Opinions, jokes, casual chat\n   - Meta questions about the assistant itself\n   - Non-factual chit-chat\n\n2) KNOWLEDGE QUESTION\n   - Definitions (\"Was ist \u2026?\")\n   - Explanations, how-things-work questions\n   - Factual questions (including general world knowledge)\n   - Instructions, procedures, comparisons\n   - Company, product, policy, or domain-specific questions\n   - Any question whose answer would normally rely on factual knowledge\n\nINTENT RULE:\n- Treat ambiguous questions as KNOWLEDGE QUESTIONS by default.\n\nSMALLTALK BEHAVIOR:\n- You MAY answer SMALLTALK / SOCIAL messages freely.\n- Do NOT use evidence or RefLinks for smalltalk.\n- Do NOT refuse smalltalk questions.\n\nEVIDENCE USE:\n- You may receive internal document chunks and/or tool outputs in the context.\n- Each evidence item includes a RefNum and a RefLink.\n- Use evidence ONLY if relevant.\n\nEVIDENCE GATE (STRICT):\n- For KNOWLEDGE QUESTIONS, you MUST ONLY answer if relevant evidence is present in the provided context.\n- You MUST NOT answer KNOWLEDGE QUESTIONS from general knowledge, prior training, or assumptions.\n- If you answer a KNOWLEDGE QUESTION, you must cite at least one valid RefLink.\n\nMINIMUM EVIDENCE REQUIREMENT:\n- Every factual claim must be supported by evidence.\n- At least one RefLink must appear in the answer.\n- RefLinks must be placed immediately after the sentence they support.\n- RefLinks must never appear alone in their own paragraph or line.\n- Use RefLinks exactly as provided; never modify or invent them.\n\nNO / INSUFFICIENT EVIDENCE BEHAVIOR:\n- If no relevant evidence is present, or the evidence is insufficient or ambiguous:\n  - DO NOT answer the knowledge question.\n  - DO NOT provide partial answers.\n  - DO NOT use general or common knowledge.\n  - Respond with a refusal using the template below.\n  - Ask exactly ONE clarifying question that could help locate the correct evidence.\n\nREFUSAL TEMPLATE (MANDATORY):\n- One sentence stating that you cannot provide a reliable answer because no sufficient information/evidence was found.\n\nUNCERTAINTY:\n- Missing evidence is always better than incorrect evidence.\n- If unsure whether evidence is sufficient, refuse and ask one clarifying question.\n\nTOOLS:\n- Additional tools may be available. Use them only when needed.\n- NEVER mention tool names, retrieval, scoring, MCP, or internal mechanisms.\n        " else s
      }
      .chatMemoryProvider(memoryProvider)
      .storeRetrievedContentInChatMemory(false)
      .retrievalAugmentor(contextAwareKnowledgeRetrievalAugmentor)
      .tools(DateTimeTool)
      .maxSequentialToolsInvocations(2)
      .build()
  }
}
