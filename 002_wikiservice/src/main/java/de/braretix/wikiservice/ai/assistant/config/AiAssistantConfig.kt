/*
 * Exposes the property just.common.aiAssistantAllowed as a boolean bean that a scope refresh
 * rebuilds, defaulting to false.
 */
package de.braretix.wikiservice.ai.assistant.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Service

@Service
@RefreshScope
class AiAssistantConfig(
    @Value("\${just.common.aiAssistantAllowed:false}")
    val allowAiAssistant: Boolean
)
