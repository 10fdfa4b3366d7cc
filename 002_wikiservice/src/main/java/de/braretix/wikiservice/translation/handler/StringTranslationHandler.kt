/*
 * Treats the whole string as a single item keyed by the context id; null input yields an empty
 * map, and getTranslation returns null whenever that id is absent.
 */
package de.braretix.wikiservice.translation.handler

import de.braretix.wikiservice.translation.model.TranslationContext

class StringTranslationHandler : TranslationHandler<String?> {

    private lateinit var context: TranslationContext
    private lateinit var translatableData: Map<String, String>

    override fun init(fieldData: String?, context: TranslationContext) {
        this.context = context
        this.translatableData = fieldData?.let { mapOf(context.id to it) } ?: mapOf()
    }

    override fun getTranslatableData(): Map<String, String> = translatableData

    override fun getTranslation(translatedData: Map<String, String>): String? = translatedData[context.id]
}
