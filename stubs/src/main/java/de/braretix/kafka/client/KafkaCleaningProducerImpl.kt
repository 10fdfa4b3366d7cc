// Stand-in for the company library de.braretix.kafka.client (not served by any registry): see the README.
package de.braretix.kafka.client

import java.time.Duration
import java.time.Instant
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.Callback
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.slf4j.LoggerFactory

/**
 * Sends through [delegate]. For [republish] it reads the live keys of the topic with a consumer from
 * [consumerFactory] (called with a null group id: the consumer is assigned, not subscribed), polling with
 * [pollTimeout] through [apiAdapter].
 */
class KafkaCleaningProducerImpl(
    private val delegate: Producer<String, String>,
    private val consumerFactory: (String?) -> Consumer<String, String>,
    private val pollTimeout: Duration,
    private val apiAdapter: KafkaApiAdapter<String, String>,
) : KafkaCleaningProducer<String, String>, Producer<String, String> by delegate {

    private class Scope(val topic: String) {
        val sentKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private val scopes = CopyOnWriteArrayList<Scope>()

    override fun send(record: ProducerRecord<String, String>): Future<RecordMetadata> = send(record, null)

    override fun send(record: ProducerRecord<String, String>, callback: Callback?): Future<RecordMetadata> {
        record.key()?.let { key -> scopes.filter { it.topic == record.topic() }.forEach { it.sentKeys.add(key) } }
        return delegate.send(record, callback)
    }

    override fun republish(topic: String, select: (String) -> Boolean, block: () -> Unit): Set<String> {
        val scope = Scope(topic)
        // The scope records sends before the old keys are read, so a key sent meanwhile is never cleaned.
        scopes.add(scope)
        try {
            val liveBefore = readLiveKeys(topic)
            block()
            delegate.flush()
            if (liveBefore == null) {
                LOG.warn("Could not read all keys of {}; no tombstones are sent for this republish", topic)
                return emptySet()
            }
            val stale = liveBefore.filter { select(it) && it !in scope.sentKeys }.toSet()
            stale.forEach { delegate.send(ProducerRecord<String, String>(topic, it, null)) }
            delegate.flush()
            if (stale.isNotEmpty()) {
                LOG.info("Republish of {} sent {} tombstones", topic, stale.size)
            }
            return stale
        } finally {
            scopes.remove(scope)
        }
    }

    /** The keys whose latest record in [topic] has a value, or null if the topic could not be read to its end. */
    private fun readLiveKeys(topic: String): Set<String>? =
        try {
            consumerFactory(null).use { consumer ->
                val partitions = consumer.partitionsFor(topic).orEmpty().map { TopicPartition(topic, it.partition()) }
                consumer.assign(partitions)
                consumer.seekToBeginning(partitions)
                val endOffsets = consumer.endOffsets(partitions)
                val live = HashMap<String, Boolean>()
                val deadline = Instant.now().plus(READ_TIMEOUT)
                while (partitions.any { consumer.position(it) < (endOffsets[it] ?: 0L) }) {
                    if (Instant.now().isAfter(deadline)) return null
                    apiAdapter.poll(consumer, pollTimeout).forEach { record ->
                        record.key()?.let { live[it] = record.value() != null }
                    }
                }
                live.filterValues { it }.keys
            }
        } catch (e: RuntimeException) {
            LOG.warn("Reading the keys of {} failed", topic, e)
            null
        }

    companion object {
        private val LOG = LoggerFactory.getLogger(KafkaCleaningProducerImpl::class.java)
        private val READ_TIMEOUT: Duration = Duration.ofSeconds(30)

        /** A String consumer from [properties], in the consumer group [groupId] if it is not null. */
        @JvmStatic
        fun createStringConsumer(groupId: String?, properties: Properties): Consumer<String, String> {
            val props = Properties().apply {
                putAll(properties)
                if (groupId != null) put(ConsumerConfig.GROUP_ID_CONFIG, groupId) else remove(ConsumerConfig.GROUP_ID_CONFIG)
            }
            return KafkaConsumer(props, StringDeserializer(), StringDeserializer())
        }
    }
}
