/*
 * Keeps per-tenant chat models in sync with tenant records consumed in batches from the
 * just.tenants topic. For each record, it builds a streaming model and a blocking
 * OpenAI-compatible model from the tenant's LLM URL, API key and model name. When no settings are
 * present, it drops both models instead. Other code reads the models through the two getters,
 * which return null for tenants without settings.
 */
package de.braretix.wikiservice.ai.assistant.kafka

import de.braretix.wikiservice.ai.assistant.business.AiAssistantService
import de.braretix.wikiservice.kafka.model.KafkaTenant
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.util.filterAndLogDeserializationErrors
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.openaiofficial.OpenAiOfficialChatModel
import dev.langchain4j.model.openaiofficial.OpenAiOfficialStreamingChatModel
import java.util.concurrent.ConcurrentHashMap
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service

@Service
class KafkaTenantAiSettingsConsumer {
    companion object {
        const val TOPIC = "just.tenants"
        private val LOG = LoggerFactory.getLogger(AiAssistantService::class.java)
    }

    /**
     * Both maps are concurrent because the listener thread writes them while other callers read
     * them through the getters.
     */
    private val streamingChatModels = ConcurrentHashMap<TenantId, StreamingChatModel>()
    private val chatModels = ConcurrentHashMap<TenantId, ChatModel>()

    @KafkaListener(
        id = "tenantsAiAssistantConsumer",
        topics = [TOPIC],
        containerFactory = "tenantsAiAssistantConsumerFactory",
        idIsGroup = false
    )
    /**
     * Records are processed in batch order, so the last record for a key within a batch wins.
     * runCatching isolates each record, so one failure is logged with its key and offset while the
     * rest of the batch continues.
     */
    fun onTenantChanged(records: ConsumerRecords<TenantId, KafkaTenant>) {
        return records.filterAndLogDeserializationErrors().forEach { record ->
            runCatching {
                /**
                 * A null record value is treated like a tenant without LLM settings, and both
                 * models are removed.
                 */
                val llmSettings = record.value()?.llmSettings
                if (llmSettings != null) {
                    // Both models are rebuilt on every update, replacing any earlier instance for
                    // the tenant.
                    streamingChatModels[record.key()] = OpenAiOfficialStreamingChatModel.builder()
                        .baseUrl(llmSettings.url)
                        .apiKey(llmSettings.apiKey)
                        .modelName(llmSettings.model)
                        .build()
                    chatModels[record.key()] = OpenAiOfficialChatModel.builder()
                        .baseUrl(llmSettings.url)
                        .apiKey(llmSettings.apiKey)
                        .modelName(llmSettings.model)
                        .build()
                } else {
                    streamingChatModels.remove(record.key())
                    chatModels.remove(record.key())
                }
            }.onFailure { e ->
                LOG.error("Unable to update AI Assistant Model for TenantId {} at offset {}.", record.key(), record.offset(), e)
            }
        }
    }

    /**
     * Returns null until a record with LLM settings has been consumed for the tenant, or after its
     * settings were removed.
     */
    fun getStreamingChatModel(tenantId: TenantId): StreamingChatModel? = streamingChatModels[tenantId]

    fun getChatModel(tenantId: TenantId): ChatModel? = chatModels[tenantId]
}
