/*
 * Enables the shared search library's Solr index handler, except under the test or openapi
 * profiles.
 */
package de.braretix.wikiservice.config

import de.braretix.search.shared.config.EnabledSolrIndexHandler
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile

@Profile("!test && !openapi")
@EnabledSolrIndexHandler
@Configuration
class SearchServiceConfiguration
