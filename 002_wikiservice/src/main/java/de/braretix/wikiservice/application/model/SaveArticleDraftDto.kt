/*
 * Holds a draft article's title and both content forms, with the title capped at the controller's
 * length limit.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.controller.WikiController.Companion.MAX_TITLE_LENGTH
import jakarta.validation.constraints.Size

data class SaveArticleDraftDto(
    @field:Size(max = MAX_TITLE_LENGTH)
    val title: String,
    val content: String,
    val textContent: String
)
