package de.braretix.wikiservice.kafka

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import de.braretix.wikiservice.kafka.model.KafkaTenant
import de.braretix.wikiservice.model.TenantId
import org.apache.kafka.common.serialization.Deserializer

/**
 * Reads the JSON value of a record on the tenants topic. The tenant id is read like the record
 * key, as a bare UUID or "TENANT,<uuid>". A tombstone (no data) is read as null.
 */
object KafkaTenantDeserializer : Deserializer<KafkaTenant> {
    private val jsonMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .registerModule(SimpleModule().addDeserializer(TenantId::class.java, object : JsonDeserializer<TenantId>() {
            override fun deserialize(p: JsonParser, ctxt: DeserializationContext): TenantId =
                TenantIdDeserializer.deserialize("", p.valueAsString.toByteArray())
        }))

    override fun configure(configs: Map<String?, *>?, isKey: Boolean) {}
    override fun close() {}

    override fun deserialize(topic: String?, data: ByteArray?): KafkaTenant? {
        if (data == null) {
            return null
        }
        return try {
            jsonMapper.readValue(data, KafkaTenant::class.java)
        } catch (e: JacksonException) {
            throw IllegalArgumentException("Failed to deserialize data to KafkaTenant", e)
        }
    }
}
