/*
 * The chat reply: the answer text plus the sources it cites.
 */
package de.braretix.wikiservice.ai.chatbot.controller

data class ChatResponse(
    val answer: String,
    val sources: List<Source>,
)
