/*
 * Exercises the article endpoints end to end as three profiles: the default client, which acts as
 * MANAGER, the member, whose role in a wiki setPermissions sets, and the stranger outside the
 * tenant. One wiki is created per class run in the BeforeEach and kept in the companion field, and
 * createArticle writes into it unless a test passes its own wiki. Media checks go to drive's
 * internal endpoint on standIns.port: uploadToDrive creates a temp file, and isStillTemporary asks
 * whether that file has been moved. The purge test calls DeletionService directly and then waits
 * on just.items for a record with a null value.
 */
package de.braretix.wikiservice

import com.fasterxml.jackson.databind.JsonNode
import de.braretix.wikiservice.business.DeletionService
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.web.client.RestClient

/** The article jobs through the REST API, the drive stand-in and the Kafka topic just.items. */
class ArticleJobsTest : JobTest() {

    /**
     * Injected from the Spring context and used only by the purge test, which triggers the
     * scheduled removal itself instead of waiting for the scheduler.
     */
    @Autowired
    private lateinit var deletionService: DeletionService

    @BeforeEach
    fun wiki() {
        // JUnit makes a new instance for each test, but wikiId lives in the companion object, so
        // this return limits setup to the first test of the run.
        if (wikiId != null) return
        val wiki = createWiki()
        // the member writes in the wiki too (the second writer of the editing lock)
        setPermissions(wiki, "WRITER")
        // The member's new role arrives asynchronously, so the read is retried until it answers
        // 200. wikiId is stored only after that wait, so a failed wait leaves it null and the next
        // test runs the setup again.
        eventually { assertThat(status(HttpMethod.GET, "/api/wikis/WIKI_WIKI,$wiki", client = api(MEMBER))).isEqualTo(200) }
        wikiId = wiki
    }

    @Test
    fun `a published article is created with its drive media moved, read back with its headings`() {
        // The returned temp id goes into the document's image attribute, which is how the article
        // points at the upload.
        val tempId = uploadToDrive("pic.png")
        val heading = UUID.randomUUID()
        // With draft = false the create call stores a published version right away, so the checks
        // below expect version 1 and no draft.
        val article = createArticle(content = doc(heading to "Intro", image = tempId), draft = false)

        assertThat(article.path("versionNumber").asInt()).isEqualTo(1)
        assertThat(article.path("draftVersionId").isNull).isTrue()
        assertThat(article.path("wikiId").asText()).isEqualTo(wikiId.toString())
        // the content's temp file was moved to drive: the stand-in no longer holds it as temporary
        assertThat(isStillTemporary(tempId)).isFalse()

        val id = article.path("id").asText()
        val read = ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id")
        assertThat(read.path("title").asText()).isEqualTo("Title")
        assertThat(read.path("articleVersionId").asText()).isEqualTo(article.path("articleVersionId").asText())
        // Content comes back as a JSON string. Parsing both sides compares structure, and JsonNode
        // object equality ignores key order.
        assertThat(json.readTree(read.path("content").asText())).isEqualTo(json.readTree(doc(heading to "Intro", image = tempId)))
        assertThat(read.path("updatedBy").path("profileId").asLong()).isEqualTo(MANAGER)

        val headings = ok(HttpMethod.GET, "/api/articleHeadings/WIKI_ARTICLE,$id")
        // Heading ids are the UUIDs placed in the document, so the headings endpoint echoes the
        // same UUID and text pair.
        assertThat(headings.toList().map { it.path("id").asText() to it.path("text").asText() }).containsExactly(heading.toString() to "Intro")

        // outside the tenant the article can't be read; an unknown article is not found
        assertThat(status(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id", client = api(STRANGER))).isEqualTo(403)
        // A fresh random UUID cannot name an existing article, so the tenant member gets 404 where
        // the stranger got 403.
        assertThat(status(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,${UUID.randomUUID()}")).isEqualTo(404)
    }

    @Test
    fun `a draft is saved and published, preferDraft picks the draft, unchanged saves change nothing`() {
        val first = UUID.randomUUID()
        // A draft-only article has version number 0, and its single version is both the current
        // and the draft version, as the next two checks show.
        val draft = createArticle(title = "Draft", content = doc(first to "One"), draft = true)
        val id = draft.path("id").asText()
        assertThat(draft.path("versionNumber").asInt()).isEqualTo(0)
        assertThat(draft.path("draftVersionId").asText()).isEqualTo(draft.path("articleVersionId").asText())
        // nothing published: the draft is what writers read, and it has no headings yet
        assertThat(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id").path("title").asText()).isEqualTo("Draft")
        // Headings come from published content only, so a never-published article has none.
        assertThat(ok(HttpMethod.GET, "/api/articleHeadings/WIKI_ARTICLE,$id")).isEmpty()

        // Publish carries the new title and content in its body. The answer wraps the article
        // together with a status of UPDATED or NO_CHANGES.
        val published = ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/publish", body("Published", doc(first to "One")))
        assertThat(published.path("status").asText()).isEqualTo("UPDATED")
        assertThat(published.path("article").path("versionNumber").asInt()).isEqualTo(1)
        assertThat(published.path("article").path("title").asText()).isEqualTo("Published")
        // publishing consumes the draft
        assertThat(published.path("article").path("draftVersionId").isNull).isTrue()
        assertThat(ok(HttpMethod.GET, "/api/articleHeadings/WIKI_ARTICLE,$id").toList().map { it.path("text").asText() }).containsExactly("One")

        val second = UUID.randomUUID()
        // Saving a draft on a published article adds a separate version: draftVersionId now
        // differs from articleVersionId, and a plain read still shows "Published".
        val saved = ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", body("Changed", doc(second to "Two")))
        assertThat(saved.path("status").asText()).isEqualTo("UPDATED")
        val draftVersionId = saved.path("article").path("draftVersionId").asText()
        assertThat(draftVersionId).isNotEqualTo(saved.path("article").path("articleVersionId").asText())
        assertThat(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id").path("title").asText()).isEqualTo("Published")
        // With preferDraft=true a writer reads the pending draft, which is identified by the draft
        // version id.
        val preferred = ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id?preferDraft=true")
        assertThat(preferred.path("title").asText()).isEqualTo("Changed")
        assertThat(preferred.path("articleVersionId").asText()).isEqualTo(draftVersionId)
        // headings follow the published content only
        assertThat(ok(HttpMethod.GET, "/api/articleHeadings/WIKI_ARTICLE,$id").toList().map { it.path("text").asText() }).containsExactly("One")

        // the same draft again, or the published version again, writes nothing
        assertThat(ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", body("Changed", doc(second to "Two"))).path("status").asText())
            .isEqualTo("NO_CHANGES")
        // Republishing the content that is already published answers NO_CHANGES even while the
        // "Changed" draft is pending.
        assertThat(ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/publish", body("Published", doc(first to "One"))).path("status").asText())
            .isEqualTo("NO_CHANGES")

        // Publishing the draft's content raises the version from 1 to 2 and replaces heading "One"
        // with "Two".
        val republished = ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/publish", body("Changed", doc(second to "Two")))
        assertThat(republished.path("article").path("versionNumber").asInt()).isEqualTo(2)
        assertThat(ok(HttpMethod.GET, "/api/articleHeadings/WIKI_ARTICLE,$id").toList().map { it.path("text").asText() }).containsExactly("Two")
    }

    @Test
    fun `readers see the published version only, never a draft`() {
        // This wiki is separate so the member can be made a READER here while staying a WRITER in
        // the shared wiki.
        val readerWiki = createWiki()
        setPermissions(readerWiki, "READER")
        val published = createArticle(title = "Public", draft = false, wiki = readerWiki).path("id").asText()
        // The draft version id is kept so the member can later request that version directly.
        val draft = ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$published/saveDraft", body("Secret", doc()))
            .path("article").path("draftVersionId").asText()
        val draftOnly = createArticle(draft = true, wiki = readerWiki).path("id").asText()

        // The READER role arrives asynchronously, so the first read is retried until it succeeds.
        eventually { assertThat(status(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$published", client = api(MEMBER))).isEqualTo(200) }
        val read = ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$published", client = api(MEMBER))
        assertThat(read.path("title").asText()).isEqualTo("Public")
        assertThat(read.path("draftVersionId").isNull).isTrue()
        // A reader who asks for the draft gets 403; the read does not fall back to the published
        // version.
        assertThat(status(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$published?preferDraft=true", client = api(MEMBER))).isEqualTo(403)
        // An article that was only ever a draft has nothing a reader may see, so the whole article
        // is refused.
        assertThat(status(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$draftOnly", client = api(MEMBER))).isEqualTo(403)
        assertThat(status(HttpMethod.GET, "/api/articleVersions/ARTICLE_VERSION,$draft", client = api(MEMBER))).isEqualTo(403)
        // and readers don't write
        assertThat(status(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$published/saveDraft", body("Mine", doc()), client = api(MEMBER))).isEqualTo(403)
    }

    @Test
    fun `articles are refused without a title, with duplicate heading ids or to a non-writer`() {
        val h = UUID.randomUUID()
        // A title made only of spaces is refused like an empty one.
        assertThat(status(HttpMethod.POST, "/api/articles", createBody("  ", doc(), false))).isEqualTo(400)
        // Two headings that share one UUID make the content invalid, whatever their texts.
        assertThat(status(HttpMethod.POST, "/api/articles", createBody("Dup", doc(h to "A", h to "B"), false))).isEqualTo(400)
        assertThat(status(HttpMethod.POST, "/api/articles", createBody("Stranger", doc(), false), client = api(STRANGER))).isEqualTo(403)

        val id = createArticle(draft = false).path("id").asText()
        // The title rule applies to saveDraft as well as to create.
        assertThat(status(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", body(" ", doc()))).isEqualTo(400)
        assertThat(status(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/publish", body("X", doc()), client = api(STRANGER))).isEqualTo(403)
    }

    @Test
    fun `the version history lists drafts and published versions and an old version can be opened`() {
        // History built here: V1 published as version 1, V2 published as version 2, then "V3
        // draft" saved with version number 0.
        val article = createArticle(title = "V1", draft = false)
        val id = article.path("id").asText()
        val v1 = article.path("articleVersionId").asText()
        ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/publish", body("V2", doc()))
        ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", body("V3 draft", doc()))

        val history = ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id/versionHistory")
        // The pending draft comes first, followed by the published versions from newest to oldest.
        assertThat(history.path("content").toList().map { it.path("title").asText() to it.path("versionNumber").asInt() })
            .containsExactly("V3 draft" to 0, "V2" to 2, "V1" to 1)
        assertThat(history.path("totalElements").asLong()).isEqualTo(3)
        assertThat(history.path("content").first().path("isDraft").asBoolean()).isTrue()

        // An old version is opened by its version id, but the answer's id is the article's id.
        val old = ok(HttpMethod.GET, "/api/articleVersions/ARTICLE_VERSION,$v1")
        assertThat(old.path("title").asText()).isEqualTo("V1")
        assertThat(old.path("versionNumber").asInt()).isEqualTo(1)
        assertThat(old.path("id").asText()).isEqualTo(id)

        assertThat(status(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id/versionHistory", client = api(STRANGER))).isEqualTo(403)
        assertThat(status(HttpMethod.GET, "/api/articleVersions/ARTICLE_VERSION,$v1", client = api(STRANGER))).isEqualTo(403)
    }

    @Test
    fun `an article moves to another wiki and the mover must write in both`() {
        val id = createArticle(draft = false).path("id").asText()
        // The target wiki gets no permission entries, so the member holds no role there.
        val target = createWiki()

        // Moving takes the wiki's typed id as the new parent; the answer carries bare UUIDs for
        // both wikiId and parentId.
        val moved = ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/move", mapOf("parentId" to "WIKI_WIKI,$target"))
        assertThat(moved.path("wikiId").asText()).isEqualTo(target.toString())
        assertThat(moved.path("parentId").asText()).isEqualTo(target.toString())
        assertThat(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id").path("wikiId").asText()).isEqualTo(target.toString())

        // the member writes in the first wiki only
        val other = createArticle(draft = false).path("id").asText()
        // The member writes in the source wiki but not in the target, so the move is refused and
        // the next check shows the article stayed put.
        assertThat(status(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$other/move", mapOf("parentId" to "WIKI_WIKI,$target"), client = api(MEMBER)))
            .isEqualTo(403)
        assertThat(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$other").path("wikiId").asText()).isEqualTo(wikiId.toString())
    }

    @Test
    fun `a copy is a new draft of the published version with its drive media copied`() {
        val tempId = uploadToDrive("photo.jpg")
        val article = createArticle(title = "Original", content = doc(image = tempId), draft = false)
        val id = article.path("id").asText()
        // The draft saved after publishing is not copied: the copy below takes the published title
        // "Original".
        ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/saveDraft", body("Unpublished", doc(image = tempId)))

        // The copy is a new article created as a draft, hence version number 0 and a new id.
        val copy = ok(HttpMethod.POST, "/api/articles/WIKI_ARTICLE,$id/copy")
        assertThat(copy.path("id").asText()).isNotEqualTo(id)
        assertThat(copy.path("title").asText()).isEqualTo("Original")
        assertThat(copy.path("versionNumber").asInt()).isEqualTo(0)
        // The test reads the drive id from the attrs of the first node in the copied content.
        val copiedDriveId = json.readTree(copy.path("content").asText()).path("content").first().path("attrs").path("drive-id").asText()
        // A drive id different from the upload's shows that the media were duplicated instead of
        // shared.
        assertThat(copiedDriveId).isNotEqualTo(tempId)
        // the copy's media came from drive as a temp file and were moved to drive for the new article
        assertThat(isStillTemporary(copiedDriveId)).isFalse()
        assertThat(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,${copy.path("id").asText()}").path("title").asText()).isEqualTo("Original")
    }

    @Test
    fun `a deleted article is gone, and only writers delete`() {
        val id = createArticle(title = "Doomed", draft = false).path("id").asText()
        // The stranger's attempt is refused before the real delete, so the article still exists
        // for it.
        assertThat(status(HttpMethod.DELETE, "/api/articles/WIKI_ARTICLE,$id", client = api(STRANGER))).isEqualTo(403)

        val deleted = ok(HttpMethod.DELETE, "/api/articles/WIKI_ARTICLE,$id")
        // The delete answers with the article it removed.
        assertThat(deleted.path("title").asText()).isEqualTo("Doomed")
        assertThat(status(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id")).isEqualTo(404)
    }

    @Test
    fun `an article is archived and unarchived`() {
        val id = createArticle(draft = false).path("id").asText()

        val archived = ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/archive")
        // Archiving records who archived, and the default client is MANAGER.
        assertThat(archived.path("archive").path("archivedBy").path("profileId").asLong()).isEqualTo(MANAGER)
        assertThat(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id").path("archive").isObject).isTrue()

        val unarchived = ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/unarchive")
        assertThat(unarchived.path("archive").isNull).isTrue()
        // unarchiving an article that is not archived changes nothing
        assertThat(ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/unarchive").path("archive").isNull).isTrue()
        assertThat(status(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$id/archive", client = api(STRANGER))).isEqualTo(403)
    }

    @Test
    fun `the editing lock refuses a second writer until it is released`() {
        val id = createArticle(draft = false).path("id").asText()
        val token = "/api/articles/WIKI_ARTICLE,$id/token"

        // A PUT on the token endpoint takes or refreshes the editing lock and answers true when
        // the caller holds it.
        assertThat(ok(HttpMethod.PUT, token).asBoolean()).isTrue()
        assertThat(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id").path("editingStartedBy").path("profileId").asLong()).isEqualTo(MANAGER)
        // the holder may refresh the lock, the other writer can neither take nor release it
        assertThat(ok(HttpMethod.PUT, token).asBoolean()).isTrue()
        // While the manager holds the lock, the member's PUT and DELETE both answer false instead
        // of an error status.
        assertThat(ok(HttpMethod.PUT, token, client = api(MEMBER)).asBoolean()).isFalse()
        assertThat(ok(HttpMethod.DELETE, token, client = api(MEMBER)).asBoolean()).isFalse()

        assertThat(ok(HttpMethod.DELETE, token).asBoolean()).isTrue()
        assertThat(ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$id").path("editingStartedBy").isNull).isTrue()
        // Once the lock is released, the member, who writes in this wiki, can take it.
        assertThat(ok(HttpMethod.PUT, token, client = api(MEMBER)).asBoolean()).isTrue()
        // The stranger is refused outright with 403 instead of getting false.
        assertThat(status(HttpMethod.PUT, token, client = api(STRANGER))).isEqualTo(403)
    }

    @Test
    fun `purging a deleted article sends drive a tombstone on just_items`() {
        val id = createArticle(draft = false).path("id").asText()
        // A deleted article stays stored until purged, and only then does the tombstone go out.
        ok(HttpMethod.DELETE, "/api/articles/WIKI_ARTICLE,$id")

        // the scheduler's call, with no minimum age
        deletionService.removeOldDeletions(0)
        // The lambda returns the first record keyed by the article's typed id with a null value,
        // or null while no such record has arrived.
        feed.await("just.items") { records -> records.firstOrNull { it.key() == "WIKI_ARTICLE,$id" && it.value() == null } }
    }

    // ---- helpers ----

    private fun createWiki(): UUID {
        // The random suffix keeps wiki titles distinct between runs and tests.
        val wiki = ok(HttpMethod.POST, "/api/wikis", mapOf("title" to "Articles ${UUID.randomUUID()}", "coverImageDocumentId" to null, "description" to "d"))
        return UUID.fromString(wiki.path("id").asText())
    }

    /** The manager manages [wiki], the member gets [memberType]. */
    private fun setPermissions(wiki: UUID, memberType: String) {
        // The manager always receives MANAGER; only the member's role varies from wiki to wiki.
        ok(HttpMethod.PUT, "/api/wikis/WIKI_WIKI,$wiki/permissions", listOf(
            mapOf("granteeId" to "PROFILE,$MANAGER", "type" to "MANAGER"),
            mapOf("granteeId" to "PROFILE,$MEMBER", "type" to memberType),
        ))
    }

    /**
     * The wiki defaults to the shared wikiId, so callers pass a wiki only to write elsewhere.
     */
    private fun createArticle(title: String = "Title", content: String = doc(), draft: Boolean, wiki: UUID? = wikiId): JsonNode =
        ok(HttpMethod.POST, "/api/articles", createBody(title, content, draft, wiki))

    private fun createBody(title: String, content: String, draft: Boolean, wiki: UUID? = wikiId) =
        mapOf("parentId" to "WIKI_WIKI,$wiki", "title" to title, "content" to content, "textContent" to "text", "isDraft" to draft)

    /**
     * No parentId here: saveDraft and publish name the article in their path.
     */
    private fun body(title: String, content: String) = mapOf("title" to title, "content" to content, "textContent" to "text")

    private fun drive(): RestClient = RestClient.create("http://localhost:${standIns.port}/drive/internal")

    /**
     * Uploads three bytes as a temp file with the given name and returns the id from drive's JSON
     * answer.
     */
    private fun uploadToDrive(name: String): String =
        json.readTree(drive().post().uri("/tmp?name={name}", name).body(byteArrayOf(1, 2, 3)).retrieve().body(String::class.java))
            .path("id").asText()

    /** Whether drive still holds [tempId] as a temporary file: moving it again keeps its name only then. */
    private fun isStillTemporary(tempId: String): Boolean {
        val request = json.writeValueAsString(mapOf("targetItemId" to "probe", "tempFileIds" to listOf(tempId), "ownerId" to MANAGER))
        val moved = json.readTree(drive().post().uri("/tmp/move").contentType(MediaType.APPLICATION_JSON).body(request).retrieve().body(String::class.java))
        // The answer maps each requested id to an object. The file counts as still temporary when
        // the returned name differs from the id itself, for example "pic.png" for an upload named
        // pic.png.
        return moved.path(tempId).path("name").asText() != tempId
    }

    companion object {
        /** The wiki the articles are written in, created once for the class under this run's tenant. */
        private var wikiId: UUID? = null
    }
}
