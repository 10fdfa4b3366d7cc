package de.braretix.wikiservice.translation.model

/**
 * Meta information about a translation call.
 * Can contain either [sourceData] or [errorCode].
 */
data class TranslationMetaData<out T>(
    val targetLanguage: String,
    val sourceLanguage: String? = null,
    val sourceData: T? = null,
    val errorCode: TranslationErrorCode? = null,
) {
    companion object {
        /**
         * Returns null for a null receiver. Only sourceData is transformed; languages and
         * errorCode are kept, and a null sourceData stays null.
         */
        inline fun <T, R> TranslationMetaData<out T>?.map(transform: (T) -> R): TranslationMetaData<R>? =
            this?.let { TranslationMetaData(it.targetLanguage, it.sourceLanguage, it.sourceData?.let(transform), it.errorCode) }
    }
}
