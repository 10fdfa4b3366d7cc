/*
 * Takes the caller's auth context and passes only its tenant id, with the streaming callbacks, to
 * the business service's text generation.
 */
package de.braretix.wikiservice.ai.assistant.application

import de.braretix.wikiservice.ai.assistant.business.AiAssistantService
import de.braretix.wikiservice.authorization.AuthContext
import org.springframework.stereotype.Service

@Service
class AiAssistantApplicationService(

    private val aiAssistantService: AiAssistantService
) {

    fun generateText(
        instruction: String,
        text: String?,
        onToken: (String) -> Unit,
        onComplete: () -> Unit,
        onError: (Throwable) -> Unit,
        authContext: AuthContext
    ): AiAssistantService.StreamHandle {
        return aiAssistantService.generateText(instruction, text, authContext.tenantId, onToken, onComplete, onError)
    }
}
