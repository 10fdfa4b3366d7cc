/*
 * Abstraction over a translation backend, which is checked per tenant for whether translation is
 * enabled and then asked to translate a batch of texts.
 */
package de.braretix.wikiservice.translation

import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.translation.model.TranslatableText
import de.braretix.wikiservice.translation.model.TranslationException
import de.braretix.wikiservice.translation.model.TranslationResult

interface TranslationProvider {

    @Throws(TranslationException::class)
    fun translate(
        texts: List<TranslatableText>,
        sourceLanguage: String?,
        targetLanguage: String,
        tenantId: TenantId
    ): List<TranslationResult>

    fun isTranslationEnabled(tenantId: TenantId): Boolean
}
