/*
 * Request body holding an instruction and optional text to work on.
 */
package de.braretix.wikiservice.ai.assistant.application.model

data class AiTaskRequestDto(
    val text: String? = null,
    val instruction: String
)
