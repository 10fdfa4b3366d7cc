/*
 * Exposes POST /api/experimental/rag/chat. It takes a ChatRequest JSON body and an AuthContext and
 * hands both unchanged to RagChatService. Whatever ChatResponse the service returns becomes the
 * response body. The controller holds no state and adds no logic of its own.
 */
package de.braretix.wikiservice.ai.chatbot.controller

import de.braretix.wikiservice.ai.chatbot.business.RagChatService
import de.braretix.wikiservice.authorization.AuthContext
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/experimental/rag")
class ExperimentalRagController(
    /**
     * Underlying RAG service that answers the chat requests.
     */
    private val ragChatService: RagChatService,
) {

    @PostMapping("/chat")
    fun chat(
        @RequestBody req: ChatRequest,
        authContext: AuthContext,
    ): ChatResponse {
        return ragChatService.chat(
            req = req,
            authContext = authContext,
        )
    }
}
