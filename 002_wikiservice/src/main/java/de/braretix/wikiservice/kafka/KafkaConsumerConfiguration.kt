/*
 * Builds one batch listener container factory per consumed record type, all through
 * defaultKafkaListenerContainerFactory. That method starts from Spring Boot's consumer properties
 * and overrides commit mode, offset reset, poll size and group id. Keys and values are wrapped in
 * ErrorHandlingDeserializer, and failed batches are retried with exponential backoff for up to an
 * hour. Setting just.kafka.enabled to false builds the factories but keeps their containers from
 * starting.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.kafka.model.KafkaProfile
import de.braretix.wikiservice.kafka.model.KafkaTenant
import de.braretix.wikiservice.kafka.model.KafkaUserGroup
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId
import de.braretix.wikiservice.model.UserGroupMemberId
import java.time.Duration
import java.util.Properties
import java.util.UUID
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.util.backoff.ExponentialBackOff

/**
 * Makes these beans wait until the liquibase bean is created.
 */
@Configuration
@DependsOn("liquibase")
class KafkaConsumerConfiguration(
    @Value("\${kafka.consumerMaxChunkSize:100}") private val defaultMaxChunkSize: Int,
    @Value("\${just.kafka.enabled:true}") private val kafkaEnabled: Boolean,
    private val kafkaProperties: KafkaProperties,
) {

    @Bean
    fun profileConsumerFactory(): ConcurrentKafkaListenerContainerFactory<ProfileId, KafkaProfile> {
        // A fixed group id means all instances share one group and split the topic's partitions.
        return defaultKafkaListenerContainerFactory(
            "just.wiki-service.profileConsumer",
            ProfileIdDeserializer,
            ProfileSerde,
        )
    }

    @Bean
    fun tenantsConsumerFactory(): ConcurrentKafkaListenerContainerFactory<TenantId, String> {
        return defaultKafkaListenerContainerFactory(
            "just.wiki-service.tenantsConsumer",
            TenantIdDeserializer,
            StringDeserializer(),
        )
    }

    @Bean
    fun tenantsDeeplKeyConsumerFactory(
    ): ConcurrentKafkaListenerContainerFactory<TenantId, KafkaTenant> {
        // The random suffix gives each instance its own group, so every instance receives every
        // tenant record. Because a new group has no committed offsets, the earliest reset makes it
        // reread the topic from the start on each startup.
        return defaultKafkaListenerContainerFactory(
            "just.wiki-service.deepl.tenantsConsumer_" + UUID.randomUUID(),
            TenantIdDeserializer,
            KafkaTenantDeserializer,
        )
    }

    /**
     * The LLM models are kept in memory per instance, so like the DeepL keys every instance reads
     * all tenant records in a group of its own.
     */
    @Bean
    fun tenantsAiAssistantConsumerFactory(
    ): ConcurrentKafkaListenerContainerFactory<TenantId, KafkaTenant> {
        return defaultKafkaListenerContainerFactory(
            "just.wiki-service.aiAssistant.tenantsConsumer_" + UUID.randomUUID(),
            TenantIdDeserializer,
            KafkaTenantDeserializer,
        )
    }

    @Bean
    fun userGroupConsumerFactory(): ConcurrentKafkaListenerContainerFactory<UserGroupId, KafkaUserGroup> {
        return defaultKafkaListenerContainerFactory(
            "just.wiki-service.userGroupConsumer",
            UserGroupIdDeserializer,
            UserGroupSerde,
        )
    }

    @Bean
    fun userGroupMemberConsumerFactory(): ConcurrentKafkaListenerContainerFactory<UserGroupMemberId, String> {
        return defaultKafkaListenerContainerFactory(
            "just.wiki-service.userGroupMemberConsumer",
            UserGroupMemberIdDeserializer,
            StringDeserializer(),
        )
    }

    @Bean
    fun searchUpdateIndexConsumerFactory(
        @Value("\${kafka.updateSearchIndex.chunkSize:100}") searchMaxChunkSize: Int,
        @Value("\${kafka.updateSearchIndex.timeout:500}") maxTimeout: Int,
    ): ConcurrentKafkaListenerContainerFactory<String, String> {
        // Overrides the poll size and sets how long the broker may hold a fetch open waiting for
        // data, for example 100 records and 500 ms with the defaults.
        return defaultKafkaListenerContainerFactory(
            "just.wiki-service.search.updateIndexConsumer",
            StringDeserializer(),
            StringDeserializer(),
            maxChunkSize = searchMaxChunkSize,
            maxTimeout = maxTimeout,
        )
    }

    private fun defaultConsumerConfig(
        autoOffsetReset: String,
        groupId: String,
        maxChunkSize: Int = defaultMaxChunkSize,
    ) = Properties().apply {
        // Boot's properties are copied first, so the four puts below replace any matching value
        // from the application configuration.
        putAll(kafkaProperties.buildConsumerProperties())
        put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")
        put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, autoOffsetReset)
        // Callers here never pass maxChunkSize, so this is always defaultMaxChunkSize; per-factory
        // sizes are applied afterwards in defaultKafkaListenerContainerFactory.
        put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, maxChunkSize)
        put(ConsumerConfig.GROUP_ID_CONFIG, groupId)
    }

    private fun <K : Any, V : Any> defaultKafkaListenerContainerFactory(
        groupId: String,
        keyDeserializer: Deserializer<K>,
        valueDeserializer: Deserializer<V>,
        autoOffsetReset: String = "earliest",
        maxChunkSize: Int? = null,
        maxTimeout: Int? = null,
    ): ConcurrentKafkaListenerContainerFactory<K, V> {
        val factory: ConcurrentKafkaListenerContainerFactory<K, V> =
            ConcurrentKafkaListenerContainerFactory()
        factory.setAutoStartup(kafkaEnabled)
        // Properties is a map of Any to Any, so viewing it as a String-keyed map is an unchecked
        // cast.
        @Suppress("UNCHECKED_CAST")
        val config = defaultConsumerConfig(autoOffsetReset, groupId) as MutableMap<String, Any>
        if(maxChunkSize != null) {
            config[ConsumerConfig.MAX_POLL_RECORDS_CONFIG] = maxChunkSize
        }
        if(maxTimeout != null) {
            config[ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG] = maxTimeout
        }
        // Listener methods receive lists of up to max.poll.records records rather than single
        // records.
        factory.setBatchListener(true)
        // Retry intervals grow until one hour has passed since the first failure; after that the
        // handler stops retrying and uses its default recovery for the failed record.
        factory.setCommonErrorHandler(DefaultErrorHandler(ExponentialBackOff().apply {
            maxElapsedTime = Duration.ofHours(1).toMillis()
        }));
        // With the wrapping deserializers, a record that cannot be parsed reaches the error
        // handler instead of failing the consumer on every poll.
        factory.setConsumerFactory(
            DefaultKafkaConsumerFactory(
                config,
                ErrorHandlingDeserializer(keyDeserializer),
                ErrorHandlingDeserializer(valueDeserializer)
            )
        )
        return factory
    }
}
