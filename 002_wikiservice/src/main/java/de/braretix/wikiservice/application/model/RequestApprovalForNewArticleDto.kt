/*
 * Request body asking the given approver profile to approve a new article placed under parentId.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.controller.WikiController.Companion.MAX_TITLE_LENGTH
import de.braretix.wikiservice.model.ProfileId
import jakarta.validation.constraints.Size

data class RequestApprovalForNewArticleDto(
    val parentId: String,
    @field:Size(max = MAX_TITLE_LENGTH)
    val title: String,
    val content: String,
    val textContent: String,
    val approver: ProfileId
)
