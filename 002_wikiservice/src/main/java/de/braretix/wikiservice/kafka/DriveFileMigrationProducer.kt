/*
 * Publishes one Kafka record for each drive file migration through the injected producer. The key
 * is the old drive file id and the value is the target article id as text.
 */
package de.braretix.wikiservice.kafka

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.persistence.model.DriveFileMigration
import org.apache.kafka.clients.producer.ProducerRecord
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class DriveFileMigrationProducer @Autowired constructor(
    private val kafkaProducer: KafkaCleaningProducer<String, String>
) {

    /**
     * Records go out in the set's iteration order, and an empty set sends nothing.
     */
    fun sendDriveFileMigrations(driveFileMigrations: Set<DriveFileMigration>) =
            driveFileMigrations.forEach { send(it.articleId, it.oldFileId) }

    private fun send(newParentId: ArticleId, driveFileId: String) {
        // The argument order is topic, key, value, so the file id becomes the record key.
        val record = ProducerRecord(TOPIC, driveFileId, newParentId.toString())
        kafkaProducer.send(record)
    }

    companion object {
        const val TOPIC = "just.wiki.drive-file-migration"
    }

}
