/*
 * Exposes the injected string-keyed Kafka cleaning producer to the application as its
 * NotificationProducer bean by wrapping it in a NotificationKafkaProducer.
 */
package de.braretix.wikiservice.config

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.notificationclient.NotificationKafkaProducer
import de.braretix.notificationclient.NotificationProducer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class NotificationConfiguration(
    val kafkaCleaningProducer: KafkaCleaningProducer<String, String>,
) {

    @Bean
    fun notificationProducer() : NotificationProducer = NotificationKafkaProducer(kafkaCleaningProducer)
}
