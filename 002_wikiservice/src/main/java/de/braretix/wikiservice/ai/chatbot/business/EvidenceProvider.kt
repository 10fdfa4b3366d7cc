/*
 * Contract for evidence sources: each provider maps the user text plus flattened history to a list
 * of evidence items.
 */
package de.braretix.wikiservice.ai.chatbot.business

import de.braretix.wikiservice.ai.chatbot.model.EvidenceItem

interface EvidenceProvider {
    val id: String
    fun provide(input: EvidenceProviderInput): List<EvidenceItem>

    companion object {
        data class EvidenceProviderInput(
            val userText: String,
            val historyText: String,
        )
    }
}
