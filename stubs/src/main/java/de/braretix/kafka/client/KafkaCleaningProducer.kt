// Stand-in for the company library de.braretix.kafka.client (not served by any registry): see the README.
package de.braretix.kafka.client

import org.apache.kafka.clients.producer.Producer

/**
 * A Kafka [Producer] that can also clean compacted topics: keys that a republish scope did not send again get a tombstone.
 */
interface KafkaCleaningProducer<K, V> : Producer<K, V> {

    /**
     * Runs [block], which sends the current records of [topic] again. Afterwards every key of [topic] that was live
     * before, that [select] accepts and that was not sent during the scope (by any thread) gets a tombstone.
     * Returns the keys that got a tombstone.
     */
    fun republish(topic: String, select: (K) -> Boolean, block: () -> Unit): Set<K>
}
