package de.braretix.wikiservice.translation

import de.braretix.wikiservice.model.ChapterModifiedEvent
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiModifiedEvent
import de.braretix.wikiservice.persistence.OriginalLanguageRepository
import de.braretix.wikiservice.persistence.TranslationRepository
import de.braretix.wikiservice.persistence.model.DbOriginalLanguage
import de.braretix.wikiservice.persistence.model.DbTranslation
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.handler.TranslationHandler
import de.braretix.wikiservice.translation.model.TranslatableText
import de.braretix.wikiservice.translation.model.TranslationContext
import de.braretix.wikiservice.translation.model.TranslationErrorCode
import de.braretix.wikiservice.translation.model.TranslationException
import de.braretix.wikiservice.translation.model.TranslationMetaData
import de.braretix.wikiservice.translation.model.TranslationResult
import java.util.UUID
import kotlin.reflect.KProperty1
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.javaField
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.TransactionDefinition
import org.springframework.transaction.annotation.Transactional
import org.springframework.transaction.support.TransactionTemplate

/**
 * Translates the [TranslatableField]s of [Translatable]s into a target language.
 *
 * Each element is translated under its [Translatable.translationId]; every annotated field hands its texts to a
 * [TranslationHandler] (the field's handler, a plain string by default), whose keys become the field ids. Translations
 * are kept per item, field and language in the translation table and the detected source language per item in the
 * original-language table, so an item is sent to the [TranslationProvider] only while one of its fields has no stored
 * translation. Wikis and chapters keep their id as translation id, so their stored translations are dropped whenever
 * they change; article versions are never changed, a new version has a new id.
 *
 * A translated element is a shallow copy whose metadata holds the target and source language and the untranslated
 * element. If the provider fails, the elements stay untranslated and their metadata carries the error code instead.
 * Without a target language the elements are returned as they are.
 */
@Service
class TranslationService(
    private val translationProvider: TranslationProvider,
    private val translationRepository: TranslationRepository,
    private val originalLanguageRepository: OriginalLanguageRepository,
    transactionManager: PlatformTransactionManager,
) {
    /**
     * Stored translations are written in a transaction of their own, since reads run in read-only transactions.
     */
    private val writeTransaction = TransactionTemplate(transactionManager).apply {
        propagationBehavior = TransactionDefinition.PROPAGATION_REQUIRES_NEW
    }

    fun <T : Translatable<T>> translate(translatable: T, targetLanguage: String?, tenantId: TenantId): T =
        translate(listOf(translatable), targetLanguage, tenantId).single()

    /**
     * The result has the order and size of [translatables].
     */
    fun <T : Translatable<T>> translate(translatables: List<T>, targetLanguage: String?, tenantId: TenantId): List<T> {
        if (targetLanguage.isNullOrBlank() || translatables.isEmpty()) {
            return translatables
        }
        val language = DeepLTranslationProvider.standardizeLanguageCode(targetLanguage) ?: targetLanguage

        val elements = translatables.map { TranslatableElement(it) }
        // Elements with the same translation id hold the same texts, so each id is looked up and translated once.
        val textsById = LinkedHashMap<String, LinkedHashMap<String, String>>()
        elements.forEach { element ->
            textsById.getOrPut(element.translationId) { LinkedHashMap() }.putAll(element.translatableData)
        }
        textsById.values.removeIf { it.isEmpty() }

        val translatedById = HashMap<String, Map<String, String>>()
        val sourceLanguageById = HashMap<String, String?>()
        val errorById = HashMap<String, TranslationErrorCode>()

        if (textsById.isNotEmpty()) {
            val stored = translationRepository.findByLanguageAndItemIdIn(language, textsById.keys)
                .groupBy { it.itemId }
                .mapValues { (_, translations) -> translations.associate { it.fieldId to it.text } }
            val complete = textsById.filter { (id, texts) -> stored[id]?.keys?.containsAll(texts.keys) == true }
            complete.keys.forEach { translatedById[it] = checkNotNull(stored[it]) }
            originalLanguageRepository.findAllById(complete.keys).forEach { sourceLanguageById[it.itemId] = it.language }

            val missing = (textsById - complete.keys).map { (id, texts) -> TranslatableText(id, texts) }
            missing.chunked(MAX_TEXTS_PER_CALL).forEach { texts ->
                try {
                    val results = translationProvider.translate(texts, null, targetLanguage, tenantId)
                    results.forEach {
                        translatedById[it.translationId] = it.translatedText
                        sourceLanguageById[it.translationId] = it.detectedSourceLanguage
                    }
                    store(language, results)
                } catch (e: TranslationException) {
                    texts.forEach { errorById[it.translationId] = e.errorCode }
                } catch (e: RuntimeException) {
                    LOG.error("Translation to {} failed", targetLanguage, e)
                    texts.forEach { errorById[it.translationId] = TranslationErrorCode.UNKNOWN_ERROR }
                }
            }
        }

        return elements.map { element ->
            val errorCode = errorById[element.translationId]
            if (errorCode != null) {
                element.copyWithMetaData(TranslationMetaData(targetLanguage, errorCode = errorCode))
            } else {
                element.translatedCopy(
                    translatedById[element.translationId] ?: emptyMap(),
                    TranslationMetaData(targetLanguage, sourceLanguageById[element.translationId], element.source),
                )
            }
        }
    }

    /**
     * Wikis and chapters are translated under their own id, so a change makes their stored translations stale.
     */
    @Async
    @EventListener
    @Transactional
    fun handleWikiModified(evt: WikiModifiedEvent) {
        deleteTranslations(evt.id.toString())
    }

    @Async
    @EventListener
    @Transactional
    fun handleChapterModified(evt: ChapterModifiedEvent) {
        deleteTranslations(evt.id.toString())
    }

    private fun deleteTranslations(translationId: String) {
        translationRepository.deleteByItemIdIn(setOf(translationId))
        originalLanguageRepository.deleteById(translationId)
    }

    /**
     * Replaces what is stored for the translated items in this language. A failure only costs the caching.
     */
    private fun store(language: String, results: List<TranslationResult>) {
        if (results.isEmpty()) {
            return
        }
        try {
            writeTransaction.executeWithoutResult {
                val itemIds = results.map { it.translationId }.toSet()
                translationRepository.deleteByLanguageAndItemIdIn(language, itemIds)
                translationRepository.saveAll(results.flatMap { result ->
                    result.translatedText.map { (fieldId, text) ->
                        DbTranslation(UUID.randomUUID(), result.translationId, fieldId, language, text)
                    }
                })
                originalLanguageRepository.saveAll(results.mapNotNull { result ->
                    result.detectedSourceLanguage?.let { DbOriginalLanguage(result.translationId, it) }
                })
            }
        } catch (e: RuntimeException) {
            LOG.error("Could not store translations to {} of {}", language, results.map { it.translationId }, e)
        }
    }

    /**
     * An element with one handler per annotated field, initialised with the field's current value.
     */
    private class TranslatableElement<T : Translatable<T>>(val source: T) {
        val translationId: String = source.translationId()

        private val fields: List<Pair<KProperty1<Any, *>, TranslationHandler<Any?>>> =
            translatableFields(source.javaClass).map { (property, annotation) ->
                @Suppress("UNCHECKED_CAST")
                val handler = annotation.handler.java.getDeclaredConstructor().newInstance() as TranslationHandler<Any?>
                handler.init(
                    property.get(source),
                    TranslationContext(source, translationId, source.javaClass, property.name, annotation.value),
                )
                property to handler
            }

        val translatableData: Map<String, String> = fields.fold(LinkedHashMap()) { data, (_, handler) ->
            data.apply { putAll(handler.getTranslatableData()) }
        }

        fun translatedCopy(translatedData: Map<String, String>, metaData: TranslationMetaData<T>): T {
            val copy = source.shallowCopy()
            fields.forEach { (property, handler) ->
                val field = checkNotNull(property.javaField) { "No field for ${property.name}" }
                field.isAccessible = true
                // A field without a translation keeps its text.
                field.set(copy, handler.getTranslation(translatedData) ?: property.get(source))
            }
            copy.translationMetaData = metaData
            return copy
        }

        fun copyWithMetaData(metaData: TranslationMetaData<T>): T =
            source.shallowCopy().also { it.translationMetaData = metaData }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(TranslationService::class.java)

        /**
         * DeepL takes at most 50 texts per request.
         */
        private const val MAX_TEXTS_PER_CALL = 50

        private val FIELDS_BY_CLASS = java.util.concurrent.ConcurrentHashMap<Class<*>, List<Pair<KProperty1<Any, *>, TranslatableField>>>()

        /**
         * The annotated properties of a class, in the annotation's order. The annotation may sit on the property, its
         * field or its constructor parameter.
         */
        private fun translatableFields(type: Class<*>): List<Pair<KProperty1<Any, *>, TranslatableField>> =
            FIELDS_BY_CLASS.getOrPut(type) {
                val kClass = type.kotlin
                val parameters = kClass.primaryConstructor?.parameters.orEmpty()
                @Suppress("UNCHECKED_CAST")
                kClass.memberProperties.mapNotNull { property ->
                    val annotation = property.findAnnotation<TranslatableField>()
                        ?: property.javaField?.getAnnotation(TranslatableField::class.java)
                        ?: parameters.firstOrNull { it.name == property.name }?.findAnnotation<TranslatableField>()
                    annotation?.let { property as KProperty1<Any, *> to it }
                }.sortedWith(compareBy({ it.second.order }, { it.first.name }))
            }
    }
}
