// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.kafka

import com.google.common.collect.ImmutableMap
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.SmartInitializingSingleton

/**
 * Publishes [config] (item type → JSON defining its rights) to [PermissionTopics.CONFIG] once the application's
 * singletons are created. Subclass it as a bean and override [config]. Without a producer nothing is published.
 */
open class PermissionConfigProducer(private val producer: Producer<String, String>?) : SmartInitializingSingleton {

    open val config: ImmutableMap<String, String>
        @Throws(PermissionConfigNotAvailableException::class)
        get() = ImmutableMap.of()

    override fun afterSingletonsInstantiated() {
        publishConfig()
    }

    open fun publishConfig() {
        if (producer == null) {
            LOG.warn("No Kafka producer: the permission config is not published")
            return
        }
        val entries = try {
            config
        } catch (e: Exception) {
            LOG.error("The permission config is not available and is not published", e)
            return
        }
        entries.forEach { (itemType, json) ->
            producer.send(ProducerRecord(PermissionTopics.CONFIG, itemType, json)) { _, e ->
                if (e != null) LOG.error("Could not publish the permission config of {}", itemType, e)
            }
        }
        LOG.info("Published the permission config of {}", entries.keys)
    }

    private companion object {
        private val LOG = LoggerFactory.getLogger(PermissionConfigProducer::class.java)
    }
}
