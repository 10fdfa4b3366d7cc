// Stand-in for the Kafka cluster the service talks to in production: a local broker for trying the service. See the README.
package de.braretix.stubs.kafka

import java.io.File
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker

/**
 * Starts spring-kafka-test's embedded KRaft broker on localhost and keeps it running until the process is stopped.
 * The test kit picks a free port itself: the broker's address is printed, and written to the file named by the first
 * argument, if one is given.
 */
fun main(args: Array<String>) {
    val broker = EmbeddedKafkaKraftBroker(1, 1)
    broker.afterPropertiesSet()
    Runtime.getRuntime().addShutdownHook(Thread { broker.destroy() })
    args.firstOrNull()?.let { File(it).writeText(broker.brokersAsString) }
    println("Kafka broker running at ${broker.brokersAsString}")
    Thread.currentThread().join()
}
