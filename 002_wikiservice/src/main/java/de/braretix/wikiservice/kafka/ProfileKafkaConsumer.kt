/*
 * Listens to the just.persons topic in batches. For each record that deserialized cleanly, it
 * stores the profile through ProfileService. When a profile is flagged deleted, its permissions as
 * a grantee are also removed through PermissionService. A RuntimeException on one record is logged
 * and only that record is skipped, so the rest of the batch is still processed.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.business.PermissionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.model.Profile
import de.braretix.wikiservice.kafka.model.KafkaProfile
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.util.filterAndLogDeserializationErrors
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Component

@Component
class ProfileKafkaConsumer(
    private val profileService: ProfileService,
    private val permissionService: PermissionService,
) {
    /**
     * With idIsGroup = false, the listener id is not used as the consumer group id, so the group
     * comes from the factory or consumer configuration.
     */
    @KafkaListener(
        id = "profileConsumer",
        containerFactory = "profileConsumerFactory",
        topics = [ProfileKafkaConsumer.TOPIC],
        idIsGroup = false,
    )
    fun onProfileUpdate(records: ConsumerRecords<ProfileId?, KafkaProfile?>) {
        for (record in records.filterAndLogDeserializationErrors()) {
            try {
                // !! throws NullPointerException on a null value, such as a tombstone; the catch
                // below logs it and skips the record.
                val profile = record.value()!!
                // The profile is saved even when flagged deleted; permissions are removed only
                // after the save succeeds.
                profileService.save(with(Profile) { profile.toProfile() })

                if (profile.deleted) {
                    permissionService.deletePermissionsForGrantee(profile.id.toGranteeId())
                }
            } catch (e: RuntimeException) {
                // record.value()?.id prints null in the message when the value itself was null.
                LOG.error(
                    "Failed to save or update profile with id = " +
                        record.value()?.id +
                        ". Skip this record.",
                    e,
                )
            }
        }
    }

    companion object {
        const val TOPIC: String = "just.persons"

        private val LOG: Logger = LoggerFactory.getLogger(ProfileKafkaConsumer::class.java)
    }
}
