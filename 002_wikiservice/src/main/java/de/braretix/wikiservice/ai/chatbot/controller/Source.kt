/*
 * One cited source: reference number, id, title, optional URI and snippet.
 */
package de.braretix.wikiservice.ai.chatbot.controller

data class Source(
    val refNum: Int,
    val sourceId: String,
    val title: String,
    val uri: String?,
    val snippet: String?,
)
