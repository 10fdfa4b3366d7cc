// Stand-in for the company library de.braretix.kafka.client (not served by any registry): see the README.
package de.braretix.kafka.client

import java.time.Duration
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.common.TopicPartition

/**
 * The calls of [KafkaCleaningProducerImpl] whose signature differs between kafka-clients versions; the application
 * implements them for the client it runs on.
 */
interface KafkaApiAdapter<K, V> {

    fun poll(consumer: Consumer<K, *>, timeout: Duration): ConsumerRecords<K, *>

    /** Only needed by a transactional producer; the stand-in's cleaning sends its tombstones without a transaction. */
    fun sendOffsetsToTransaction(
        delegate: Producer<K, V>,
        offsets: Map<TopicPartition, OffsetAndMetadata>,
        consumerGroupId: String,
    )
}
