/*
 * Builds the two permission-client Kafka producers: one for permission items and one for
 * multi-role assignments. Both come from the same qualified string producer and the shared
 * PermissionOffsetChecker. Each producer gets its own clock in the host's default time zone.
 */
package de.braretix.wikiservice.config

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.permission.client.PermissionOffsetChecker
import de.braretix.permission.client.kafka.MultiRoleAssignmentKafkaProducer
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer
import de.braretix.permission.client.rest.EnablePermissionRequestConnector
import de.braretix.wikiservice.kafka.KafkaConfigurationProvider
import java.time.Clock
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@EnablePermissionRequestConnector
class PermissionConfiguration {

    @Bean
    fun permissionItemProducer(
        @Qualifier(KafkaConfigurationProvider.KAFKA_STRING_PRODUCER) kafkaProducer: KafkaCleaningProducer<String, String>,
        permissionOffsetChecker: PermissionOffsetChecker,
    ): PermissionItemKafkaProducer =
        PermissionItemKafkaProducer(kafkaProducer, permissionOffsetChecker, Clock.systemDefaultZone())

    @Bean
    fun multiRoleAssignmentKafkaProducer(
        @Qualifier(KafkaConfigurationProvider.KAFKA_STRING_PRODUCER) kafkaProducer: KafkaCleaningProducer<String, String>,
        permissionOffsetChecker: PermissionOffsetChecker,
    ): MultiRoleAssignmentKafkaProducer =
        MultiRoleAssignmentKafkaProducer(kafkaProducer, permissionOffsetChecker, Clock.systemDefaultZone())
}
