/*
 * Hands out one chat memory per memory id, creating it on first request and returning that same
 * instance for every later call with the id.
 */
package de.braretix.wikiservice.ai.chatbot.business

import dev.langchain4j.memory.ChatMemory
import dev.langchain4j.memory.chat.ChatMemoryProvider
import dev.langchain4j.memory.chat.MessageWindowChatMemory
import java.util.concurrent.ConcurrentHashMap

class InMemoryChatMemoryProvider(
    private val maxMessages: Int = 12,
) : ChatMemoryProvider {

    /**
     * Entries are never removed here, so each distinct id stays held for this provider's lifetime.
     */
    private val memories = ConcurrentHashMap<Any, ChatMemory>()

    override fun get(memoryId: Any): ChatMemory =
        memories.computeIfAbsent(memoryId) {
            // Keeps only the most recent maxMessages messages (12 by default), evicting older ones
            // as new ones arrive.
            MessageWindowChatMemory.withMaxMessages(maxMessages)
        }
}
