package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.ProfileId
import jakarta.validation.constraints.Size

/**
 * The field target puts the 250-character limit on the title field so Jakarta Validation checks
 * it.
 */
data class RequestApprovalForNewArticleDto(
    val parentId: String,
    @field:Size(max = 250)
    val title: String,
    val content: String,
    val textContent: String,
    val approver: ProfileId
)
