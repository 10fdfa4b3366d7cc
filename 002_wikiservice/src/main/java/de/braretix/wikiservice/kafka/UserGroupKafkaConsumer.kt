/*
 * Mirrors user groups from the just.people.userGroup topic into local storage. A record with a
 * value is saved as a user group. A null value deletes the group named by the record's key and
 * removes its permissions as a grantee. Records arrive in batches through
 * userGroupConsumerFactory, with deserialization failures filtered out first. Any RuntimeException
 * on one record is logged with its key, and only that record is skipped.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.business.PermissionService
import de.braretix.wikiservice.business.UserGroupService
import de.braretix.wikiservice.kafka.model.KafkaUserGroup
import de.braretix.wikiservice.model.UserGroupId
import de.braretix.wikiservice.util.filterAndLogDeserializationErrors
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Component

@Component
class UserGroupKafkaConsumer(
    private val userGroupService: UserGroupService,
    private val permissionService: PermissionService,
) {
    @KafkaListener(
        id = "userGroupConsumer",
        containerFactory = "userGroupConsumerFactory",
        topics = [UserGroupKafkaConsumer.TOPIC],
        idIsGroup = false,
    )
    fun onUserGroupChanged(records: ConsumerRecords<UserGroupId?, KafkaUserGroup?>) {
        for (record in records.filterAndLogDeserializationErrors()) {
            try {
                val userGroup = record.value()

                // A null value is treated as a tombstone, meaning the group was removed.
                if (userGroup != null) {
                    userGroupService.save(with(KafkaUserGroup) { userGroup.toUserGroup() })
                } else {
                    // A tombstone with a null key throws here; the catch below logs it and skips
                    // the record.
                    val userGroupId = record.key()!!
                    // The group is deleted before its permissions, so if deleteById throws, the
                    // permission cleanup does not run for that record.
                    userGroupService.deleteById(userGroupId)
                    permissionService.deletePermissionsForGrantee(userGroupId.toGranteeId())
                }
            } catch (e: RuntimeException) {
                LOG.error(
                    "Failed to save or update UserGroup with key = " +
                        record.key() +
                        ". Skip this record.",
                    e,
                )
            }
        }
    }

    companion object {
        const val TOPIC: String = "just.people.userGroup"

        private val LOG: Logger = LoggerFactory.getLogger(UserGroupKafkaConsumer::class.java)
    }
}
