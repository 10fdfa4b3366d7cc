/*
 * Holds a tenant read from Kafka JSON. The creator constructor marks id and name as required,
 * while deeplKey and llmSettings are nullable fields of the same JSON names.
 */
package de.braretix.wikiservice.kafka.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.wikiservice.model.TenantId

data class KafkaTenant @JsonCreator @JsonIgnoreProperties(ignoreUnknown = true) constructor (
    @param:JsonProperty(value = "id", required = true) val id: TenantId,
    @param:JsonProperty(value = "name", required = true) val name: String,

    @JsonProperty("deeplKey")
    val deeplKey: String?,

    @JsonProperty("llmSettings")
    val llmSettings: LlmSettings?,
)
