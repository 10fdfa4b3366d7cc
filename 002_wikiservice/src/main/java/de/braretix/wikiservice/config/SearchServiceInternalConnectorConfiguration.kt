/*
 * Enables the shared search library's internal connector, with no profile condition attached.
 */
package de.braretix.wikiservice.config

import de.braretix.search.shared.config.EnabledSearchServiceInternalConnector
import org.springframework.context.annotation.Configuration

@EnabledSearchServiceInternalConnector
@Configuration
class SearchServiceInternalConnectorConfiguration
