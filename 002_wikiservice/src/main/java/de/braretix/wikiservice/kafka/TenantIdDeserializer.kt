/*
 * Kafka deserializer for TenantId. It accepts a bare UUID string or the form TENANT,<uuid>; any
 * other shape throws IllegalArgumentException.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.model.TenantId
import org.apache.kafka.common.serialization.Deserializer
import java.io.IOException
import java.util.UUID

object TenantIdDeserializer : Deserializer<TenantId> {
    override fun configure(configs: Map<String?, *>?, isKey: Boolean) {}
    override fun close() {}

    override fun deserialize(
        topic: String,
        data: ByteArray,
    ): TenantId {
        try {
            val strData = String(data)
            val parts = strData.split(",")

            return when {
                // Example: "TENANT,<uuid>" splits into two parts, and the second is parsed. A
                // malformed UUID makes UUID.fromString throw IllegalArgumentException, which the
                // IOException catch leaves alone.
                parts.size == 1 -> TenantId(UUID.fromString(parts[0]))
                parts.size == 2 && parts[0] == "TENANT" -> TenantId(UUID.fromString(parts[1]))
                else -> throw IllegalArgumentException("Could not parse '$strData'. Expected a TENANT id")
            }
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to tenantId", e)
        }
    }
}
