/*
 * Carries the values for updating an article, and only the title has a constraint: a maximum
 * length checked by Bean Validation.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.controller.WikiController.Companion.MAX_TITLE_LENGTH
import de.braretix.wikiservice.model.ProfileId
import jakarta.validation.constraints.Size

/**
 * sendNotification is true when a constructor call leaves it out.
 */
data class UpdateArticleDto(
    @field:Size(max = MAX_TITLE_LENGTH) val title: String,
    val content: String,
    val textContent: String,
    val isDraft: Boolean,
    val approver: ProfileId?,
    val sendNotification: Boolean = true
)
