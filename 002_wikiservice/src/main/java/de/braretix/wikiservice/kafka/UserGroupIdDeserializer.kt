/*
 * Kafka deserializer for UserGroupId. It accepts a bare UUID string or the form USER_GROUP,<uuid>;
 * any other form throws IllegalArgumentException.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.model.UserGroupId
import org.apache.kafka.common.serialization.Deserializer
import java.io.IOException
import java.util.UUID

object UserGroupIdDeserializer : Deserializer<UserGroupId> {
    override fun configure(configs: Map<String?, *>?, isKey: Boolean) {}
    override fun close() {}

    override fun deserialize(
        topic: String,
        data: ByteArray,
    ): UserGroupId {
        try {
            val strData = String(data)
            val parts = strData.split(",")

            // Example: "USER_GROUP,<uuid>" has two parts with the expected prefix. "TENANT,<uuid>"
            // also has two parts but fails the prefix check, so it reaches the else branch.
            if (parts.size == 1) {
                // A single part is taken as the UUID itself; a malformed string makes
                // UUID.fromString throw IllegalArgumentException.
                return UserGroupId(UUID.fromString(parts[0]))
            } else if (parts.size == 2 && parts[0] == "USER_GROUP") {
                return UserGroupId(UUID.fromString(parts[1]))
            } else {
                throw IllegalArgumentException("Could not parse '$strData'. Expected a USER_GROUP id")
            }
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to UserGroupId", e)
        }
    }
}
