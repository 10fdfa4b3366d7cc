package de.braretix.wikiservice.application.model

import jakarta.validation.constraints.Size

/**
 * sendNotification is true unless the caller sets it.
 */
data class PublishArticleDto(
    @field:Size(max = 250)
    val title: String,
    val content: String,
    val textContent: String,
    val sendNotification: Boolean = true,
)
