package de.braretix.search.shared.config

import de.braretix.search.shared.SolrIndexHandler
import de.braretix.search.shared.kafka.KafkaConfiguration
import org.springframework.context.annotation.Import

/**
 * Put on a configuration class of an app that supplies a SolrIndexDataLoader bean to have its
 * index queue handled. Brings everything of [EnabledSearchServiceInternalConnector] too.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@EnabledSearchServiceInternalConnector
@Import(KafkaConfiguration::class, SolrIndexHandler::class)
annotation class EnabledSolrIndexHandler
