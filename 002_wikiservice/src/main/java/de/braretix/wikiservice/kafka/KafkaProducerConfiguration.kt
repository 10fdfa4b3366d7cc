/*
 * Builds the string-keyed KafkaCleaningProducer bean registered under KAFKA_STRING_PRODUCER from
 * the provider's producer and consumer settings. The underlying producer is a KafkaProducer
 * subclass whose no-argument close waits up to one minute. An anonymous KafkaApiAdapter forwards
 * polling and transactional offset commits to the Kafka client calls that take a Duration and a
 * ConsumerGroupMetadata. Spring calls close on the returned bean when the context shuts down.
 */
package de.braretix.wikiservice.kafka

import de.braretix.kafka.client.KafkaApiAdapter
import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.kafka.client.KafkaCleaningProducerImpl
import java.time.Duration
import java.util.Properties
import java.util.concurrent.TimeUnit
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class KafkaProducerConfiguration {

    @Bean(destroyMethod = "close", name = [KafkaConfigurationProvider.KAFKA_STRING_PRODUCER])
    fun createStringProducer(
        kafkaConfigurationProvider: KafkaConfigurationProvider,
    ): KafkaCleaningProducer<String, String>? {
        // Both configurations must be present. If producerConfig() or consumerConfig(null) yields
        // null, the bean method returns null and no producer is built.
        return kafkaConfigurationProvider.producerConfig()?.let { props ->
            kafkaConfigurationProvider.consumerConfig(null)?.let { consumerProps ->
                KafkaCleaningProducerImpl(
                    ClosingKafkaProducer(props),
                    { KafkaCleaningProducerImpl.createStringConsumer(it, consumerProps) },
                    Duration.ofMillis(1),
                    kafka4ApiAdapter()
                )
            }
        }
    }

    private fun kafka4ApiAdapter() =
        object : KafkaApiAdapter<String, String> {
            override fun poll(
                consumer: Consumer<String, *>,
                timeout: Duration
            ): ConsumerRecords<String, *> {
                return consumer.poll(timeout)
            }

            override fun sendOffsetsToTransaction(
                delegate: Producer<String, String>,
                offsets: Map<TopicPartition, OffsetAndMetadata>,
                consumerGroupId: String
            ) {
                // The client's sendOffsetsToTransaction takes group metadata rather than a group
                // id string, so the plain id is wrapped in a new ConsumerGroupMetadata here.
                delegate.sendOffsetsToTransaction(offsets, ConsumerGroupMetadata(consumerGroupId))
            }
        }

    class ClosingKafkaProducer(properties: Properties) : KafkaProducer<String, String>(
        properties,
        StringSerializer(),
        StringSerializer()
    ) {
        /**
         * Replaces the unbounded no-argument close with close(Duration) of 60,000 ms, so closing
         * waits at most one minute for pending requests.
         */
        override fun close() {
            super.close(Duration.ofMillis(TimeUnit.MINUTES.toMillis(1)))
        }
    }
}
