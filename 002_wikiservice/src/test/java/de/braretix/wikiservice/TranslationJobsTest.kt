package de.braretix.wikiservice

import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.model.ProfileId
import java.util.UUID
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.MediaType
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * The tenant's DeepL key read from the tenants topic (J40) and reads translated through DeepL (J26), against the DeepL
 * stand-in, which accepts only the key `deepl-test-key` and marks a translation with its target language.
 */
class TranslationJobsTest : JobTest() {

    @Value("\${spring.embedded.kafka.brokers}")
    private lateinit var brokers: String

    @Autowired
    private lateinit var profileService: ProfileService

    private val json = JsonMapper.builder().build()

    @BeforeEach
    fun profiles() {
        if (profilesPublished) return
        producer().use { producer ->
            val profile = mapOf(
                "id" to "$MANAGER", "email" to null, "fullName" to "Person $MANAGER", "firstName" to "Person", "lastName" to "$MANAGER",
                "profileHash" to null, "imageUrl" to "", "active" to true, "blocked" to false, "deleted" to false,
            )
            producer.send(ProducerRecord("just.persons", "PROFILE,$MANAGER", json.writeValueAsString(profile))).get()
        }
        eventually { assertThat(profileService.findById(ProfileId(MANAGER))).isNotNull() }
        profilesPublished = true
    }

    @Test
    fun `J40 J26 a read is translated with the tenant's DeepL key, a rejected key leaves it untranslated with the error`() {
        val title = "Handbuch ${UUID.randomUUID()}"
        val wiki = api().post().uri("/api/wikis").contentType(MediaType.APPLICATION_JSON)
            .body(json.writeValueAsString(mapOf("title" to title, "description" to "Wie wir arbeiten")))
            .retrieve().body(String::class.java).let { json.readTree(it).path("id").asString() }

        publishTenant("wrong-key")
        eventually {
            val read = read("/api/wikis/WIKI_WIKI,$wiki?translationLanguage=en")
            assertThat(read.path("translationMetaData").path("errorCode").asString()).isEqualTo("AUTHORIZATION_FAILED")
            assertThat(read.path("title").asString()).isEqualTo(title)
        }

        publishTenant("deepl-test-key")
        eventually {
            val read = read("/api/wikis/WIKI_WIKI,$wiki?translationLanguage=en")
            assertThat(read.path("title").asString()).isEqualTo("[EN-US] $title")
            assertThat(read.path("description").asString()).isEqualTo("[EN-US] Wie wir arbeiten")
            assertThat(read.path("translationMetaData").path("sourceLanguage").asString()).isEqualToIgnoringCase("DE")
            assertThat(read.path("translationMetaData").path("errorCode").isNull).isTrue()
        }
        // without a language the read stays as written
        assertThat(read("/api/wikis/WIKI_WIKI,$wiki").path("title").asString()).isEqualTo(title)
    }

    /** The tenant record as the admin service writes it; its LLM settings stay the ones the AI jobs use. */
    private fun publishTenant(deeplKey: String) {
        val tenant = mapOf(
            "id" to "TENANT,$TENANT", "name" to "Tenant $TENANT", "deeplKey" to deeplKey,
            "llmSettings" to mapOf("url" to "http://localhost:${standIns.port}/openai/v1", "apiKey" to "sk-test", "model" to "stand-in"),
        )
        producer().use { it.send(ProducerRecord("just.tenants", "TENANT,$TENANT", json.writeValueAsString(tenant))).get() }
    }

    private fun producer() = KafkaProducer(mapOf<String, Any>(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to brokers), StringSerializer(), StringSerializer())

    private fun read(uri: String): JsonNode = json.readTree(api().get().uri(uri).retrieve().body(String::class.java))

    private fun eventually(check: () -> Unit) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            try {
                return check()
            } catch (e: Throwable) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(200)
            }
        }
    }

    companion object {
        @Volatile
        private var profilesPublished = false
    }
}
