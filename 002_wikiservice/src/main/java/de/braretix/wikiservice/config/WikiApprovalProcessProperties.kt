/*
 * Exposes the wiki approval process feature flag, which is false when unset; refresh scope lets a
 * context refresh re-read it.
 */
package de.braretix.wikiservice.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Component

@Component
@RefreshScope
class WikiApprovalProcessProperties(
    @Value("\${just.common.wikiApprovalProcessEnabled:false}")
    val isWikiApprovalProcessFeatureEnabled: Boolean,
)
