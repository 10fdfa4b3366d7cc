// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.kafka

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.permission.client.PermissionOffsetChecker
import de.braretix.permission.client.model.Role
import java.time.Clock
import org.apache.kafka.clients.producer.ProducerRecord
import tools.jackson.databind.json.JsonMapper

/** Writes role assignments to [PermissionTopics.ROLE_ASSIGNMENTS]. */
class MultiRoleAssignmentKafkaProducer(
    private val producer: KafkaCleaningProducer<String, String>,
    private val offsetChecker: PermissionOffsetChecker,
    private val clock: Clock,
) : MultiRoleAssignmentProducer {

    override fun publishRoleReplacements(replacements: Map<Role, List<Role>>): PermissionOffsets {
        val sends = replacements.map { (role, grantees) ->
            require(role.isItemRole()) { "Not an item role: $role" }
            val value = if (grantees.isEmpty()) null else MAPPER.writeValueAsString(grantees.map { it.asString() }.distinct())
            producer.send(ProducerRecord(PermissionTopics.ROLE_ASSIGNMENTS, role.asString(), value))
        }
        return PermissionOffsets(sends, offsetChecker, clock)
    }

    override fun republishForItemRoles(itemType: String, roleNames: Set<String>, block: () -> Unit) {
        producer.republish(PermissionTopics.ROLE_ASSIGNMENTS, { key ->
            val role = runCatching { Role.create(key) }.getOrNull()
            role != null && role.isItemRole() && role.type == itemType && role.roleName in roleNames
        }, block)
    }

    private companion object {
        private val MAPPER = JsonMapper.builder().build()
    }
}
