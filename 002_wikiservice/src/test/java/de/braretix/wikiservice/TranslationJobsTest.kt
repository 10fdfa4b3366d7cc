package de.braretix.wikiservice

import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod

/**
 * The tenant's DeepL key read from the tenants topic and reads translated through DeepL, against the DeepL stand-in,
 * which accepts only the key `deepl-test-key` and marks a translation with its target language.
 */
class TranslationJobsTest : JobTest() {

    @Test
    fun `a read is translated with the tenant's DeepL key, a rejected key leaves it untranslated with the error`() {
        val title = "Handbuch ${UUID.randomUUID()}"
        val wiki = ok(HttpMethod.POST, "/api/wikis", mapOf("title" to title, "description" to "Wie wir arbeiten")).path("id").asText()

        feed.tenant(TENANT, "wrong-key")
        eventually {
            val read = ok(HttpMethod.GET, "/api/wikis/WIKI_WIKI,$wiki?translationLanguage=en")
            assertThat(read.path("translationMetaData").path("errorCode").asText()).isEqualTo("AUTHORIZATION_FAILED")
            assertThat(read.path("title").asText()).isEqualTo(title)
        }

        feed.tenant(TENANT, "deepl-test-key")
        eventually {
            val read = ok(HttpMethod.GET, "/api/wikis/WIKI_WIKI,$wiki?translationLanguage=en")
            assertThat(read.path("title").asText()).isEqualTo("[EN-US] $title")
            assertThat(read.path("description").asText()).isEqualTo("[EN-US] Wie wir arbeiten")
            assertThat(read.path("translationMetaData").path("sourceLanguage").asText()).isEqualToIgnoringCase("DE")
            assertThat(read.path("translationMetaData").path("errorCode").isNull).isTrue()
        }
        // without a language the read stays as written
        assertThat(ok(HttpMethod.GET, "/api/wikis/WIKI_WIKI,$wiki").path("title").asText()).isEqualTo(title)
    }
}
