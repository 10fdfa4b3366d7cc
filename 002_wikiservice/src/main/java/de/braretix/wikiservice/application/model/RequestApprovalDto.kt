package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.ProfileId
import jakarta.validation.constraints.Size

/**
 * Titles over 250 characters fail bean validation, as with publishing.
 */
data class RequestApprovalDto(
    @field:Size(max = 250)
    val title: String,
    val content: String,
    val textContent: String,
    val approver: ProfileId,
)
