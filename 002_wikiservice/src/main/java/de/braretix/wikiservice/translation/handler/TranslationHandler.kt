/*
 * Contract: init with the value and context, read id-to-text pairs, then rebuild the value from
 * translated pairs.
 */
package de.braretix.wikiservice.translation.handler

import de.braretix.wikiservice.translation.model.TranslationContext

interface TranslationHandler<T> {
    fun init(fieldData: T, context: TranslationContext)
    fun getTranslatableData(): Map<String, String>
    fun getTranslation(translatedData: Map<String, String>): T
}
