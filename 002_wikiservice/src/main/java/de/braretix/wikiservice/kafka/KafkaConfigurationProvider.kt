/*
 * Builds Kafka client settings from injected configuration, with one property set for consumers
 * and one for producers. Both methods return null when no bootstrap server address is configured,
 * so callers must handle a missing Kafka setup. Spring creates this bean only after the bean named
 * "liquibase".
 */
package de.braretix.wikiservice.kafka

import com.google.common.base.Strings
import java.util.Properties
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.producer.ProducerConfig
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.DependsOn
import org.springframework.stereotype.Service

@Service
@DependsOn("liquibase")
class KafkaConfigurationProvider @Autowired constructor(
    @Value("\${kafka.bootstrapServers}") private val bootstrapServers: String?,
    @Value("\${kafka.consumerMaxChunkSize:100}") private val maxChunkSize: Int
) {

    fun consumerConfig(groupId: String?): Properties? =
        if (Strings.isNullOrEmpty(bootstrapServers))
            null
        else
            Properties().apply {
                put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
                // Offsets are not committed automatically, so consumers must commit them
                // themselves; with no stored offset, reading starts from the oldest record.
                put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")
                put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
                // Caps records per poll at kafka.consumerMaxChunkSize, which is 100 when unset.
                put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, maxChunkSize)

                // With a null groupId, no group id is set.
                if (groupId != null) {
                    put(ConsumerConfig.GROUP_ID_CONFIG, groupId)
                }
            }

    fun producerConfig(): Properties? = if (Strings.isNullOrEmpty(bootstrapServers)) null
    else Properties().apply {
        put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
        put(ProducerConfig.ACKS_CONFIG, "all")
        // Failed sends are not retried, and acks "all" waits for every in-sync replica.
        put(ProducerConfig.RETRIES_CONFIG, 0)
        put(ProducerConfig.BATCH_SIZE_CONFIG, KAFKA_PRODUCER_BATCH_SIZE)
        put(ProducerConfig.LINGER_MS_CONFIG, 1)
        put(ProducerConfig.BUFFER_MEMORY_CONFIG, KAFKA_PRODUCER_BUFFER_MEMORY)
    }


    companion object {
        private const val KAFKA_PRODUCER_BUFFER_MEMORY = 33554432
        private const val KAFKA_PRODUCER_BATCH_SIZE = 16384

        const val KAFKA_STRING_PRODUCER = "KAFKA_STRING_PRODUCER"
    }
}
