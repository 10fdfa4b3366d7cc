package de.braretix.wikiservice.application.model

import jakarta.validation.constraints.Size

/**
 * Title uses the same 250-character limit as new-article approval requests; content stays
 * unbounded.
 */
data class SaveArticleDraftDto(
    @field:Size(max = 250)
    val title: String,
    val content: String,
    val textContent: String
)
