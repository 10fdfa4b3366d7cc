/*
 * A failed translation carrying an error code, optional message and cause.
 */
package de.braretix.wikiservice.translation.model

class TranslationException(val errorCode: TranslationErrorCode, override val message: String? = null, override val cause: Throwable? = null) : Exception(message, cause)
