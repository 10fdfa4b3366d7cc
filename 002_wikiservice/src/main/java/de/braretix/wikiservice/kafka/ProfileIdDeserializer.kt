/*
 * Kafka deserializer that turns record bytes into a ProfileId. It accepts either a bare number or
 * the two-part form PROFILE,<number>; any other shape is rejected with IllegalArgumentException.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.model.ProfileId
import org.apache.kafka.common.serialization.Deserializer
import java.io.IOException

object ProfileIdDeserializer : Deserializer<ProfileId> {
    override fun configure(configs: Map<String?, *>?, isKey: Boolean) {}
    override fun close() {}

    override fun deserialize(topic: String, data: ByteArray): ProfileId {
        try {
            // String(data) decodes using the platform default charset.
            val strData = String(data)
            val parts = strData.split(",")

            return when {
                // Example: "42" and "PROFILE,42" both give ProfileId(42), while "USER,42" reaches
                // else. A non-numeric part makes toLong throw NumberFormatException, itself an
                // IllegalArgumentException.
                parts.size == 1 -> ProfileId(parts[0].toLong())
                parts.size == 2 && parts[0] == "PROFILE" ->
                    ProfileId(parts[1].toLong())

                else ->
                    throw IllegalArgumentException(
                        "Could not parse '$strData'. Expected a PROFILE id",
                    )
            }
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to ProfileId", e)
        }
    }
}
