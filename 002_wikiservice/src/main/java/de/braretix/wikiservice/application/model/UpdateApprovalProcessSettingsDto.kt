/*
 * Two flags: whether approval is enabled and whether writers may approve.
 */
package de.braretix.wikiservice.application.model

data class UpdateApprovalProcessSettingsDto(
    val approvalProcessEnabled: Boolean,
    val writersMayApprove: Boolean
)
