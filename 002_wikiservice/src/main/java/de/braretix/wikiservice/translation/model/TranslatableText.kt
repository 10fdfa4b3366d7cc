package de.braretix.wikiservice.translation.model

/**
 * Texts that belong together and are translated under a common ID.
 */
data class TranslatableText(
    /**
     * This ID is used as the key for the translated entries.
     */
    val translationId: String,
    /**
     * The texts to translate, kept in insertion order.
     */
    val text: LinkedHashMap<String, String>,
)
