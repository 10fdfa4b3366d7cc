/*
 * Translates batches of texts through DeepL, using per-tenant API keys received as tenant records
 * from a Kafka topic. onTenantChanged keeps a concurrent tenant-to-key map current, and translate
 * and isTranslationEnabled read from it. translate sends each text serialized as XML and parses
 * each reply back into a map. Any failure during translation is rethrown as a TranslationException
 * whose code depends on the exception type.
 */
package de.braretix.wikiservice.translation

import com.deepl.api.AuthorizationException
import com.deepl.api.ConnectionException
import com.deepl.api.DeepLClient
import com.deepl.api.DeepLClientOptions
import com.deepl.api.LanguageCode
import com.deepl.api.NotFoundException
import com.deepl.api.QuotaExceededException
import com.deepl.api.TextTranslationOptions
import com.deepl.api.TooManyRequestsException
import de.braretix.wikiservice.kafka.model.KafkaTenant
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.translation.model.TranslatableText
import de.braretix.wikiservice.translation.model.TranslationErrorCode
import de.braretix.wikiservice.translation.model.TranslationException
import de.braretix.wikiservice.translation.model.TranslationResult
import de.braretix.wikiservice.util.filterAndLogDeserializationErrors
import java.util.concurrent.ConcurrentHashMap
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import org.springframework.web.server.ContentTooLargeException
import tools.jackson.dataformat.xml.XmlMapper

/**
 * just.deepl.serverUrl sets the DeepL server; empty leaves the choice to the DeepL client.
 */
@Service
class DeepLTranslationProvider(
    @Value("\${just.deepl.serverUrl:}") private val serverUrl: String,
) : TranslationProvider {
    /**
     * Written by the Kafka listener and read by translate callers, possibly at the same time; a
     * tenant absent here has translation disabled.
     */
    private val deepLAPIKeys = ConcurrentHashMap<TenantId, String>()


    @KafkaListener(
        id = "tenantsDeepLKeyConsumer",
        containerFactory = "tenantsDeeplKeyConsumerFactory",
        topics = [TOPIC],
        idIsGroup = false
    )
    /**
     * Records that pass filterAndLogDeserializationErrors update the map in order, so a later
     * record for a tenant overrides an earlier one.
     */
    fun onTenantChanged(records: ConsumerRecords<TenantId, KafkaTenant>) {
        filterAndLogDeserializationErrors(
            records
        ).forEach { tenantConsumerRecord: ConsumerRecord<TenantId, KafkaTenant> ->
            try {
                // A null record value, or a tenant without a deeplKey, removes the stored key and
                // disables translation.
                val deepLKey = tenantConsumerRecord.value()?.deeplKey
                if (deepLKey != null) {
                    deepLAPIKeys[tenantConsumerRecord.key()] = deepLKey
                } else {
                    deepLAPIKeys.remove(tenantConsumerRecord.key())
                }
            } catch (e: Throwable) {
                // Errors are caught per record, so one bad record does not stop the rest of the
                // batch.
                LOG.error(
                    "Unable to update DeepL API key for TenantId {} at offset {}.",
                    tenantConsumerRecord.key(),
                    tenantConsumerRecord.offset(),
                    e
                )
            }
        }
    }

    override fun translate(
        texts: List<TranslatableText>,
        sourceLanguage: String?,
        targetLanguage: String,
        tenantId: TenantId
    ): List<TranslationResult> {
        return try {
            // A missing key throws IllegalStateException, which the catch below maps to
            // PROVIDER_INTERNAL_ERROR.
            val deepLApiKey = checkNotNull(this.deepLAPIKeys[tenantId]) { "No DeepL API key for tenantId $tenantId." }
            // A fresh client is built per call with the tenant's key; the server URL is set only
            // when configured.
            val deepLTranslator = DeepLClient(deepLApiKey, DeepLClientOptions().also { options ->
                if (serverUrl.isNotEmpty()) options.setServerUrl(serverUrl)
            })
            val serializedTexts = texts.map { t: TranslatableText -> XML_MAPPER.writeValueAsString(t.text) }
            val options = TextTranslationOptions()
            // XML tag handling keeps the serialized element structure intact, so each reply can be
            // parsed back into a map.
            options.setTagHandling("xml")
            val translations = deepLTranslator.translateText(
                serializedTexts,
                sourceLanguage,
                getDeepLSupportedTargetLanguage(targetLanguage), options
            )
            val mapType = XML_MAPPER.typeFactory
                .constructMapType(LinkedHashMap::class.java, String::class.java, String::class.java)
            // Results are paired with the inputs by position; zip stops at the shorter list.
            texts.zip(translations).map {(text, translation) ->
                val translatedText: Map<String, String> =
                    XML_MAPPER.readValue(translation.text, mapType)
                TranslationResult(
                    text.translationId,
                    translatedText,
                    translation.detectedSourceLanguage
                )
            }
        } catch (e: Exception) {
            // For example, a QuotaExceededException becomes QUOTA_EXCEEDED, while a missing key or
            // an XML parse failure becomes PROVIDER_INTERNAL_ERROR.
            val errorCode = when (e) {
                is QuotaExceededException -> TranslationErrorCode.QUOTA_EXCEEDED
                is TooManyRequestsException -> TranslationErrorCode.TOO_MANY_REQUESTS
                is ConnectionException, is NotFoundException -> TranslationErrorCode.PROVIDER_UNAVAILABLE
                is AuthorizationException -> TranslationErrorCode.AUTHORIZATION_FAILED
                is ContentTooLargeException -> TranslationErrorCode.PAYLOAD_TOO_LARGE
                else -> TranslationErrorCode.PROVIDER_INTERNAL_ERROR
            }
            // Only unlisted failures are logged here; the mapped provider errors reach the caller
            // through the exception alone.
            if (errorCode === TranslationErrorCode.PROVIDER_INTERNAL_ERROR) {
                LOG.error("Internal error occurred while translating via DeepL", e)
            }
            throw TranslationException(errorCode, e.message, e)
        }
    }

    /**
     * True once a key for the tenant has been consumed and has not been removed since.
     */
    override fun isTranslationEnabled(tenantId: TenantId): Boolean {
        return deepLAPIKeys.containsKey(tenantId)
    }

    companion object {
        internal val XML_MAPPER = XmlMapper()

        private val LOG = LoggerFactory.getLogger(TranslationService::class.java)
        fun standardizeLanguageCode(language: String?) = language?.let(LanguageCode::standardize)

        /**
         * Bare "en" and "pt" become regional targets; for example, "EN" standardizes to "en" and
         * becomes "en-US". Other codes pass through standardized.
         */
        private fun getDeepLSupportedTargetLanguage(targetLanguage: String): String? {
            return when (val standardizeLanguageCode = standardizeLanguageCode(targetLanguage)) {
                "en" -> "en-US"
                "pt" -> "pt-PT"
                else -> standardizeLanguageCode
            }
        }

        const val TOPIC = "just.tenants"
    }
}
