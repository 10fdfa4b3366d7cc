/*
 * Contract for translatable items: an id, a shallow copy, and self-typed metadata.
 */
package de.braretix.wikiservice.translation

import de.braretix.wikiservice.translation.model.TranslationMetaData

interface Translatable<T : Translatable<T>> {
    fun translationId(): String
    fun shallowCopy(): T
    var translationMetaData: TranslationMetaData<T>?
}
