/*
 * Supplies the search configuration flag from the property just.common.nextSearchEnabled, which is
 * false when unset.
 */
package de.braretix.wikiservice.business

import de.braretix.search.shared.SearchConfigProvider
import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Service

/**
 * Refresh scope lets a configuration refresh rebuild this bean with a new value.
 */
@RefreshScope
@Service
class SuperopertyConnector(
        @Value("\${just.common.nextSearchEnabled:false}") override val nextSearchEnabled: Boolean
) : SearchConfigProvider
