/*
 * Creates a batch Kafka listener container factory for the index queue, but only when a
 * SolrIndexDataLoader bean exists. defaultConsumerConfig gives the base consumer properties.
 * defaultKafkaListenerContainerFactory overlays the chunk size and fetch wait on those properties,
 * wraps the deserializers and adds exponential-backoff retries. The group id includes the loader's
 * app name, so each app consumes the queue under its own group.
 */
package de.braretix.search.shared.kafka

import de.braretix.search.shared.SolrIndexDataLoader
import java.time.Duration
import java.util.Locale
import java.util.Properties
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean
import org.springframework.context.annotation.Bean
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.util.backoff.ExponentialBackOff

class KafkaConfiguration(
    @Value("\${spring.kafka.bootstrap-servers}") private val bootstrapServers: String,
    @Value("\${kafka.consumer-max-chunk-size:100}") private val defaultMaxChunkSize: Int,
) {
    @Bean
    @ConditionalOnBean(SolrIndexDataLoader::class)
    fun solrIndexQueueConsumerFactory(
        solrIndexDataLoader: SolrIndexDataLoader,
        @Value("\${kafka.search-service.index.queue.chunk-size:100}") maxChunkSize: Int,
        @Value("\${kafka.search-service.index.queue.timeout:500}") maxTimeout: Int,
    ): ConcurrentKafkaListenerContainerFactory<String, String> {
        // Locale.ROOT keeps the group id the same whatever the JVM's default locale is; a Turkish
        // default locale, for example, would lowercase "I" to a dotless i.
        val app = solrIndexDataLoader.handledApp().name.lowercase(Locale.ROOT)
        return defaultKafkaListenerContainerFactory(
            "just.search-service.index.queue.$app.updateIndexConsumer",
            StringDeserializer(),
            StringDeserializer(),
            maxChunkSize,
            maxTimeout,
        )
    }

    private fun defaultConsumerConfig(groupId: String?): Properties {
        return Properties().apply {
            put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
            // With auto-commit off, offsets are committed only through the listener container, not
            // on a background timer.
            put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")
            // A group with no committed offset starts from the oldest retained record, so a new
            // app group reads the whole queue.
            put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
            put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, defaultMaxChunkSize)
            // The group id is set only when one is given; a null groupId leaves it unset.
            groupId?.let { put(ConsumerConfig.GROUP_ID_CONFIG, it) }
        }
    }

    private fun <K : Any, V : Any> defaultKafkaListenerContainerFactory(
        groupId: String?,
        keyDeserializer: Deserializer<K>,
        valueDeserializer: Deserializer<V>,
        maxChunkSize: Int? = null,
        maxTimeout: Int? = null,
    ): ConcurrentKafkaListenerContainerFactory<K, V> {
        return ConcurrentKafkaListenerContainerFactory<K, V>().apply {
            // The listener gets a list of records per poll, up to MAX_POLL_RECORDS records.
            setBatchListener(true)
            setCommonErrorHandler(
                DefaultErrorHandler(
                    ExponentialBackOff().apply {
                        // Failed batches are retried with growing delays until ten minutes have
                        // passed in total. After that, the handler's recoverer takes the failed
                        // record.
                        maxElapsedTime = Duration.ofMinutes(10).toMillis()
                    },
                ))
            setConsumerFactory(
                DefaultKafkaConsumerFactory(
                    (defaultConsumerConfig(groupId) as MutableMap<String, Any>).apply {
                        // These overrides replace the defaults. With a chunk size of 100 and a
                        // timeout of 500, a poll returns at most 100 records, and the broker waits
                        // at most 500 ms to fill a fetch.
                        maxChunkSize?.let { put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, it) }
                        maxTimeout?.let { put(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, it) }
                    },
                    ErrorHandlingDeserializer(keyDeserializer),
                    ErrorHandlingDeserializer(valueDeserializer),
                ))
        }
    }
}
