/*
 * Consumes drive file migration results from one fixed topic and passes each polled batch, as a
 * set of deserialized values, to the migration service, which updates drive media ids. The
 * companion builds the Kafka consumer before the superclass constructor runs, using the configured
 * bootstrap servers, batch size and fetch timeout. The base class receives that consumer together
 * with a set holding only this topic.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.business.DriveFileMigrationService
import de.braretix.wikiservice.kafka.model.DriveFileMigrationResult
import java.util.Properties
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Component
class DriveFileMigrationResultKafkaConsumer @Autowired constructor(
    @Value("\${kafka.bootstrapServers:localhost:9092}") private val bootstrapServers: String,
    @Value("\${kafka.consumerMaxChunkSize:100}") private val maxChunkSize: Int,
    @Value("\${kafka.driveMediaIdUpdate.timeout:500}") private val maxTimeout: Int,
    private val driveFileMigrationService: DriveFileMigrationService
) : AbstractKafkaConsumer<String, DriveFileMigrationResult>(
        createConsumer(bootstrapServers, maxChunkSize, maxTimeout),
        setOf(topic)
) {

    private val logger = LoggerFactory.getLogger(DriveFileMigrationResultKafkaConsumer::class.java)
    override fun getLog(): Logger = logger

    /**
     * Results that are equal to each other collapse into one entry of the set. An empty batch
     * passes an empty set.
     */
    override fun process(records: ConsumerRecords<String, DriveFileMigrationResult>, context: KafkaConsumerContext) =
        driveFileMigrationService.updateDriveMediaIds(records.map { it.value() }.toSet())

    companion object {
        const val topic: String = "just.drive.wiki-drive-file-migration.results"

        fun createConsumer(
            bootstrapServers: String,
            maxChunkSize: Int,
            maxTimeout: Int
        ): Consumer<String, DriveFileMigrationResult> {
            val props = Properties()
            with(props) {
                put("group.id", "$topic" + "Consumer")
                put("bootstrap.servers", bootstrapServers)
                // Offsets are not committed automatically. With earliest reset, a group that has
                // no committed offset starts from the oldest retained record.
                put("enable.auto.commit", "false")
                put("auto.offset.reset", "earliest")
                // At most maxChunkSize records come back per poll, 100 by default.
                put("max.poll.records", maxChunkSize)
                put("fetch.max.wait.ms", maxTimeout)
                // The broker can almost never gather Int.MAX_VALUE bytes, so each fetch waits the
                // full fetch.max.wait.ms, 500 ms by default, before it returns.
                put("fetch.min.bytes", Int.MAX_VALUE)
            }

            return KafkaConsumer(props, StringDeserializer(), DriveFileMigrationResultSerde)
        }

    }

}
