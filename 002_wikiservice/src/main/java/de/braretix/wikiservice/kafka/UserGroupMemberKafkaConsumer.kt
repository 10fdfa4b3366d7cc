/*
 * Consumes batches of user group membership records from Kafka and hands them to the service as
 * members to save and members to remove, in a single call per batch. Records that failed
 * deserialization are dropped first, and each remaining record becomes a database entity with a
 * membership flag. Any runtime failure is logged and the whole batch is skipped.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.business.UserGroupMemberService
import de.braretix.wikiservice.model.UserGroupMemberId
import de.braretix.wikiservice.persistence.model.DbUserGroupMember
import de.braretix.wikiservice.persistence.model.DbUserGroupMemberId
import de.braretix.wikiservice.util.filterAndLogDeserializationErrors
import java.time.Instant
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Component

@Component
internal class UserGroupMemberKafkaConsumer(private val userGroupMemberService: UserGroupMemberService) {

    /**
     * With idIsGroup false, the listener id is not used as the consumer group id, so the group
     * comes from the named container factory's configuration.
     */
    @KafkaListener(
        id = "userGroupMemberConsumer",
        containerFactory = "userGroupMemberConsumerFactory",
        topics = [TOPIC],
        idIsGroup = false
    )
    fun onUserGroupMemberChanged(records: ConsumerRecords<UserGroupMemberId, String?>) {
        try {
            // only the last record per member within the batch is applied
            val (members, nonMembers) = filterAndLogDeserializationErrors(records)
                .map { it.parse() }
                .associateBy { it.id }
                .values
                .partition { it.isMember }
            userGroupMemberService.updateMembers(
                members.map { it.userGroupMember },
                nonMembers.map { it.userGroupMember },
            )
        } catch (e: RuntimeException) {
            LOG.error("Failed to save or update user group members. Skipping records.", e)
        }
    }

    companion object {
        const val TOPIC = "just.people.userGroupMembers"

        private val LOG = LoggerFactory.getLogger(UserGroupMemberKafkaConsumer::class.java)

        /**
         * A null value, or any text other than "true" in any letter case, means not a member; for
         * example "TRUE" gives true and "yes" gives false.
         */
        private fun ConsumerRecord<UserGroupMemberId, String?>.parse(): ParsedRecord = ParsedRecord(
            userGroupMemberOf(key(), Instant.ofEpochMilli(timestamp())),
            value()?.toBoolean() ?: false
        )

        /**
         * Both timestamps take the Kafka record time, converted from epoch milliseconds.
         */
        private fun userGroupMemberOf(id: UserGroupMemberId, timestamp: Instant): DbUserGroupMember =
            DbUserGroupMember(id.profileId, id.groupId).apply {
                createdAt = timestamp
                updatedAt = timestamp
            }
    }

    private data class ParsedRecord(
        val userGroupMember: DbUserGroupMember,
        val isMember: Boolean
    ) {
        /**
         * The composite of group and profile is the key used to deduplicate records within a
         * batch.
         */
        val id
            get() = DbUserGroupMemberId(userGroupMember.groupId, userGroupMember.profileId)
    }
}
