/*
 * Registers the SolrIndexQueue bean from the Kafka producer and whichever SearchConfigProvider
 * bean the context holds.
 */
package de.braretix.search.shared.config

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.search.shared.SearchConfigProvider
import de.braretix.search.shared.SolrIndexQueue
import org.springframework.context.annotation.Bean

class SolrIndexQueueConfiguration {
    @Bean
    fun solrIndexQueue(
        kafkaProducer: KafkaCleaningProducer<String, String>,
        searchEnabled: SearchConfigProvider,
    ): SolrIndexQueue {
        return SolrIndexQueue(kafkaProducer, searchEnabled)
    }
}
