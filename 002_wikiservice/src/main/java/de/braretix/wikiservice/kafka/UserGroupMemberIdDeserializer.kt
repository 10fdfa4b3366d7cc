/*
 * Parses Kafka keys of the form group@profile into a UserGroupMemberId; configure and close do
 * nothing.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.UserGroupId
import de.braretix.wikiservice.model.UserGroupMemberId
import java.io.IOException
import org.apache.kafka.common.serialization.Deserializer

object UserGroupMemberIdDeserializer : Deserializer<UserGroupMemberId> {
    override fun configure(configs: Map<String, *>?, isKey: Boolean) {
    }

    override fun deserialize(topic: String, data: ByteArray): UserGroupMemberId {
        try {
            // Bytes are decoded with the platform default charset.
            val strData = String(data)
            // Only the first '@' splits the key, so "g@p@x" gives group "g" and profile "p@x".
            val indexOfAt = strData.indexOf('@')
            return if (indexOfAt != -1) {
                UserGroupMemberId(
                    UserGroupId(strData.substring(0, indexOfAt)).id,
                    ProfileId(strData.substring(indexOfAt + 1)).id,
                )
            } else {
                throw IllegalArgumentException("Could not parse '${strData}'." +
                        " Expected a user group member id.")
            }
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to UserGroupMemberId", e)
        }
    }

    override fun close() {

    }
}
