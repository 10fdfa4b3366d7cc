/*
 * Translated texts under one translation ID; the detected source language may be null.
 */
package de.braretix.wikiservice.translation.model

data class TranslationResult(
    val translationId: String,
    val translatedText: Map<String, String>,
    val detectedSourceLanguage: String?,
)
