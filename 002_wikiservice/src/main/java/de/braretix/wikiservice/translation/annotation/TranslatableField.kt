package de.braretix.wikiservice.translation.annotation

import de.braretix.wikiservice.translation.handler.StringTranslationHandler
import de.braretix.wikiservice.translation.handler.TranslationHandler
import kotlin.reflect.KClass

/**
 * Marks a field of a Translatable as translated. value names the translation id of the field (the
 * field name if empty), order sets the order in which the fields are translated, and handler
 * extracts and writes back the texts of the field (a plain string by default).
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class TranslatableField(
    val value: String = "",
    val order: Int = 0,
    val handler: KClass<out TranslationHandler<*>> = StringTranslationHandler::class,
)
