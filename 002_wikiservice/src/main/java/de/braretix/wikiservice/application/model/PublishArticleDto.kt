/*
 * Request body for publishing an article; only the title length is validated, and notification
 * defaults to true.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.controller.WikiController.Companion.MAX_TITLE_LENGTH
import jakarta.validation.constraints.Size

data class PublishArticleDto(
    @field:Size(max = MAX_TITLE_LENGTH)
    val title: String,
    val content: String,
    val textContent: String,
    val sendNotification: Boolean = true,
)
