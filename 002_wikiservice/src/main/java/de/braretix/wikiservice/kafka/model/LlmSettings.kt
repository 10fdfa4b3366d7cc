package de.braretix.wikiservice.kafka.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The language model a tenant configured: the service url, its api key and the model name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class LlmSettings(
    val url: String,
    val apiKey: String,
    val model: String,
)
