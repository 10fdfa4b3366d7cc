/*
 * Carries a user profile in Kafka messages, with each JSON field named the same as its property.
 * Only email and profileHash may be null, three flags record active, blocked and deleted state,
 * and the class implements java.io.Serializable.
 */
package de.braretix.wikiservice.kafka.model

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.wikiservice.model.ProfileId
import java.io.Serializable

data class KafkaProfile(
    @JsonProperty(value = "id")
    val id: ProfileId,

    @JsonProperty(value = "email")
    val email: String?,

    @JsonProperty(value = "fullName")
    val fullName: String,

    @JsonProperty(value = "firstName")
    val firstName: String,

    @JsonProperty(value = "lastName")
    val lastName: String,

    @JsonProperty(value = "profileHash")
    val profileHash: String?,

    @JsonProperty(value = "imageUrl")
    val imageUrl: String,

    @JsonProperty(value = "active")
    val active: Boolean,

    @JsonProperty(value = "blocked")
    val blocked: Boolean,

    @JsonProperty(value = "deleted")
    val deleted: Boolean,

    ): Serializable
