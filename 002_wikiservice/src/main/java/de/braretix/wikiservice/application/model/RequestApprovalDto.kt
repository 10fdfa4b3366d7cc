/*
 * Request body naming the approver profile for a title and content; the title is capped by the
 * controller's limit.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.controller.WikiController.Companion.MAX_TITLE_LENGTH
import de.braretix.wikiservice.model.ProfileId
import jakarta.validation.constraints.Size

data class RequestApprovalDto(
    @field:Size(max = MAX_TITLE_LENGTH)
    val title: String,
    val content: String,
    val textContent: String,
    val approver: ProfileId,
)
