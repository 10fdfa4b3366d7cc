package de.braretix.search.shared.config

import org.springframework.context.annotation.Import

/**
 * Put on a configuration class to get the SearchServiceInternalConnector, the default
 * SearchConfigProvider (unless the app has its own) and the SolrIndexQueue.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@Import(SearchServiceInternalConnectorConfiguration::class, SolrIndexQueueConfiguration::class)
annotation class EnabledSearchServiceInternalConnector
