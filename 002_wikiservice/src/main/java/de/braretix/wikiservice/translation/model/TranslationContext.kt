package de.braretix.wikiservice.translation.model

/**
 * Contains information about where and what needs to be translated
 */
data class TranslationContext(
    val model: Any,
    val translationId: String,
    val modelClass: Class<*>,
    val field: String,
    val annotationFieldName: String,
) {
    /**
     * The ID of the translation. Will either be same as the field name
     * if no name was defined in the annotation or the value of the annotation otherwise.
     */
    val id: String
        get() = annotationFieldName.ifEmpty { this.field }
}
