/*
 * Groups global settings: wiki creation right, overview configuration, approval-process flag.
 */
package de.braretix.wikiservice.application.model

data class GlobalConfigDto(
    val mayCreateWiki: Boolean,
    val wikiOverviewConfig: WikiOverviewConfigDto,
    val wikiApprovalProcessEnabled: Boolean,
)
