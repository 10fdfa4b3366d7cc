/*
 * Supplies the permission configuration used by the inherited PermissionConfigProducer, built on
 * the string Kafka producer bean chosen by qualifier. The config getter has no backing field, so
 * every access reads wiki-permission-config.json from the classpath again. It returns the file's
 * full UTF-8 text as the single value of a one-entry map under the VIEW key.
 */
package de.braretix.wikiservice.authorization

import com.google.common.collect.ImmutableMap
import com.google.common.io.Resources
import de.braretix.permission.client.kafka.PermissionConfigNotAvailableException
import de.braretix.permission.client.kafka.PermissionConfigProducer
import de.braretix.wikiservice.kafka.KafkaConfigurationProvider
import org.apache.kafka.clients.producer.Producer
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import java.io.IOException
import kotlin.text.Charsets

@Service
class PermissionConfigPublisher(
    @Qualifier(KafkaConfigurationProvider.KAFKA_STRING_PRODUCER) producer: Producer<String, String>?
) :
    PermissionConfigProducer(producer) {
    override val config: ImmutableMap<String, String>
        @Throws(PermissionConfigNotAvailableException::class)
        get() {
            try {
                val config = Resources.toString(
                    Resources.getResource("wiki-permission-config.json"),
                    Charsets.UTF_8
                )
                return ImmutableMap.of(VIEW, config)
            } catch (e: IOException) {
                throw PermissionConfigNotAvailableException(
                    "wiki-permission-config.json could not be loaded",
                    e
                )
            }
        }

    private companion object {
        const val VIEW: String = "WIKI_WIKI"
    }
}
