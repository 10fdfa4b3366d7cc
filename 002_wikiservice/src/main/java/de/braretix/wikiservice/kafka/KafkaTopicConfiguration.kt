/*
 * Spring configuration that supplies a KafkaAdmin for the configured bootstrap servers and
 * declares the search-index update topic for it to create. It is active when kafka.createTopics is
 * missing or set to true. The topic gets 5 partitions, replication factor 1, and delete cleanup
 * with seven-day segment and delete retention.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.search.update.UpdateSearchIndexProducer
import org.apache.kafka.clients.CommonClientConfigs
import org.apache.kafka.clients.admin.NewTopic
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.core.KafkaAdmin

@Configuration
@ConditionalOnProperty(value = ["kafka.createTopics"], havingValue = "true", matchIfMissing = true)
class KafkaTopicConfiguration {
  private val sevenDaysInMs = "604800000"
  private val defaultConfig = mapOf(
    "delete.retention.ms" to sevenDaysInMs,
    "segment.ms" to sevenDaysInMs,
    "cleanup.policy" to "delete",
  )

  private fun topicFactory(topicName: String, partitions: Int) =
    NewTopic(topicName, partitions, 1).configs(defaultConfig)

  @Bean
  fun kafkaAdmin(@Value("\${kafka.bootstrapServers:}") bootstrapServer: String): KafkaAdmin {
    val configs = mapOf(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG to bootstrapServer)
    val kafkaAdmin = KafkaAdmin(configs)
    // With this set, a broker that cannot be reached while the admin initialises makes application
    // startup fail.
    kafkaAdmin.setFatalIfBrokerNotAvailable(true)
    return kafkaAdmin
  }

  @Bean
  fun searchUpdateIndexTopic(): NewTopic =
    topicFactory(UpdateSearchIndexProducer.TOPIC, 5)
}
