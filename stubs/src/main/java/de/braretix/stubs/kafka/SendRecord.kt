// Part of the local Kafka stand-in (stubs/): sends one record to the broker that stubs/start runs, in place of the
// people and tenant services that publish them in production. See the README.
package de.braretix.stubs.kafka

import kotlin.system.exitProcess
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer

/** `SendRecord <bootstrapServers> <topic> <key> [value]`: one record of strings; without a value, a tombstone. */
fun main(args: Array<String>) {
    if (args.size !in 3..4) {
        System.err.println("usage: SendRecord <bootstrapServers> <topic> <key> [value]")
        exitProcess(2)
    }
    KafkaProducer(mapOf<String, Any>(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to args[0]), StringSerializer(), StringSerializer()).use {
        val sent = it.send(ProducerRecord(args[1], args[2], args.getOrNull(3))).get()
        println("Sent to ${sent.topic()}, offset ${sent.offset()}")
    }
}
