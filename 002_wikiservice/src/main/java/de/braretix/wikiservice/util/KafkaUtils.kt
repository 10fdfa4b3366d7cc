/*
 * Helpers for batch listeners fed through Spring Kafka's ErrorHandlingDeserializer. A key or value
 * that failed to deserialize leaves its exception in a record header. These functions read those
 * headers to log and drop such records.
 */
package de.braretix.wikiservice.util

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.springframework.core.log.LogAccessor
import org.springframework.kafka.support.serializer.SerializationUtils

private val LOG = LogAccessor("de.braretix.wikiservice.util.KafkaUtils")

/**
 * Drops the records whose key or value the ErrorHandlingDeserializer could not read, and logs
 * why; the rest keep their order.
 */
fun <K, V> ConsumerRecords<K, V>.filterAndLogDeserializationErrors(): List<ConsumerRecord<K, V>> = filter { record ->
    listOf(SerializationUtils.KEY_DESERIALIZER_EXCEPTION_HEADER, SerializationUtils.VALUE_DESERIALIZER_EXCEPTION_HEADER)
        .mapNotNull { SerializationUtils.getExceptionFromHeader(record, it, LOG) }
        .onEach { LOG.error(it) { "Skipping record at offset ${record.offset()} of ${record.topic()}-${record.partition()}" } }
        .isEmpty()
}

/**
 * A plain static form under its own JVM name, so it does not clash with the extension above, which
 * compiles to the same signature.
 */
@JvmName("filterAndLogDeserializationErrorsOf")
fun <K, V> filterAndLogDeserializationErrors(records: ConsumerRecords<K, V>): List<ConsumerRecord<K, V>> =
    records.filterAndLogDeserializationErrors()
