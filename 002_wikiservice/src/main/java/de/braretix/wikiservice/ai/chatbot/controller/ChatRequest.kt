/*
 * Immutable pair of a chat identifier and one message text, compared by value.
 */
package de.braretix.wikiservice.ai.chatbot.controller

data class ChatRequest(val chatId: String, val message: String)
