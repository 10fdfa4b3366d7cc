/*
 * Checks that wiki and article writes reach the search index, by asking the search endpoint on the
 * standIns server what it holds for an id. The checks are polled inside eventually because
 * indexing happens after the write returns. held is the one read path. createWiki, createArticle
 * and doc build the requests; doc yields the ProseMirror JSON, while the plain text goes
 * separately as textContent. The link-status test waits for indexing before it deletes an article,
 * then expects existing ids to map to true and deleted, unknown or other-tenant ids to false. The
 * Solr health test reads the actuator through the internal client.
 */
package de.braretix.wikiservice

import com.fasterxml.jackson.databind.JsonNode
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.web.client.RestClient

/**
 * The search index kept current as the search stand-in holds it, the editor's link status answered from it and the
 * Solr health check against the stand-in's ping.
 */
class SearchJobsTest : JobTest() {

    @Test
    fun `created and updated wikis and articles reach the search service's index`() {
        val title = "Indexed ${UUID.randomUUID()}"
        val wiki = createWiki(title)
        // held is null until the wiki is indexed, so the ?. chain yields null and the assertion
        // keeps failing until then.
        eventually { assertThat(held("WIKI_WIKI,$wiki")?.path("name")?.asText()).isEqualTo(title) }

        ok(HttpMethod.PUT, "/api/wikis/WIKI_WIKI,$wiki", mapOf("title" to "$title renamed", "description" to "d"))
        eventually { assertThat(held("WIKI_WIKI,$wiki")?.path("name")?.asText()).isEqualTo("$title renamed") }

        val article = createArticle(wiki, "Findable article", "The body of the findable article")
        eventually {
            val doc = held("WIKI_ARTICLE,$article")
            assertThat(doc?.path("name")?.asText()).isEqualTo("Findable article")
            // The indexed content is the textContent sent with the article, not its ProseMirror
            // JSON.
            assertThat(doc?.path("content")?.asText()).isEqualTo("The body of the findable article")
            assertThat(doc?.path("parentId")?.asText()).isEqualTo("WIKI_WIKI,$wiki")
        }

        // Publishing replaces title and text, and the index picks up the new textContent "New
        // body".
        ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$article/publish", mapOf("title" to "Republished", "content" to doc("x"), "textContent" to "New body"))
        eventually {
            val doc = held("WIKI_ARTICLE,$article")
            assertThat(doc?.path("name")?.asText()).isEqualTo("Republished")
            assertThat(doc?.path("content")?.asText()).isEqualTo("New body")
        }
    }

    @Test
    fun `link status tells existing articles from deleted and unknown ones`() {
        val wiki = createWiki("Links ${UUID.randomUUID()}")
        val kept = createArticle(wiki, "Kept", "kept")
        val deleted = createArticle(wiki, "Deleted", "deleted")
        val unknown = "WIKI_ARTICLE,${UUID.randomUUID()}"
        // Waiting for the article to be indexed first means the deletion removes a document the
        // index already holds.
        eventually { assertThat(held("WIKI_ARTICLE,$deleted")).isNotNull() }

        ok(HttpMethod.DELETE, "/api/articles/WIKI_ARTICLE,$deleted")
        val ids = listOf("WIKI_ARTICLE,$kept", "WIKI_ARTICLE,$deleted", unknown, "WIKI_WIKI,$wiki")
        eventually {
            val status = ok(HttpMethod.POST, "/api/prosemirror/linkStatus/", ids)
            // path() on a missing key reads as false, so an id left out of the answer counts as
            // not existing.
            assertThat(ids.associateWith { status.path(it).asBoolean() })
                .isEqualTo(mapOf("WIKI_ARTICLE,$kept" to true, "WIKI_ARTICLE,$deleted" to false, unknown to false, "WIKI_WIKI,$wiki" to true))
        }
        // another tenant's links do not exist for this one
        val foreign = ok(HttpMethod.POST, "/api/prosemirror/linkStatus/", listOf("WIKI_ARTICLE,$kept"), api(MANAGER, UUID.randomUUID()))
        assertThat(foreign.path("WIKI_ARTICLE,$kept").asBoolean()).isFalse()
    }

    @Test
    fun `the health endpoint reports Solr up from the ping`() {
        val health = ok(HttpMethod.GET, "/actuator/health/solr", client = internal())
        assertThat(health.path("status").asText()).isEqualTo("UP")
        // The health details name the Solr core URL on the standIns server.
        assertThat(health.path("details").path("baseUrl").asText()).isEqualTo("http://localhost:${standIns.port}/solr/common")
    }

    /** The document the search stand-in holds for [id] in this run's tenant, as its search answers it. */
    private fun held(id: String): JsonNode? {
        val answer = RestClient.create("http://localhost:${standIns.port}/search").post().uri("/internal/search")
            .contentType(MediaType.APPLICATION_JSON)
            .body(json.writeValueAsString(mapOf("tenantId" to "TENANT,$TENANT", "ids" to listOf(id))))
            .retrieve().body(String::class.java)
        // Only the first result is taken, since the query asks for a single id; it is null when
        // the index holds nothing for it.
        return json.readTree(answer).path("results").firstOrNull()
    }

    private fun createWiki(title: String): String =
        ok(HttpMethod.POST, "/api/wikis", mapOf("title" to title, "description" to "d")).path("id").asText()

    private fun createArticle(wiki: String, title: String, text: String): String =
        ok(HttpMethod.POST, "/api/articles", mapOf("parentId" to "WIKI_WIKI,$wiki", "title" to title, "content" to doc(text), "textContent" to text, "isDraft" to false))
            .path("id").asText()

    private fun doc(text: String) = json.writeValueAsString(
        mapOf("type" to "doc", "content" to listOf(mapOf("type" to "paragraph", "content" to listOf(mapOf("type" to "text", "text" to text))))),
    )
}
