/*
 * Drives the approval workflow end to end over the REST API with two profiles: an approver who
 * manages each test wiki, and a writer. It also checks the notification commands the service
 * publishes to the notification topic. Each test builds a fresh wiki through wiki(), which creates
 * it, grants both profiles, and optionally turns approval on. Results are read back through
 * readArticle and through the notification helpers, which scan the topic with feed.await for a
 * matching DISPATCH or ARCHIVE command. The two people are fed to the tenant only once per class,
 * guarded by a shared flag.
 */
package de.braretix.wikiservice

import com.fasterxml.jackson.databind.JsonNode
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod
import org.springframework.web.client.RestClient

/**
 * The approval workflow, a wiki's approval settings and the notifications of subscribers and approvers, read back
 * from the notification topic.
 */
class ApprovalJobsTest : JobTest() {

    /**
     * JUnit creates a new instance for each test, but peopleSent lives in the companion object, so
     * the two members are fed only before the first test.
     */
    @BeforeEach
    fun people() {
        if (peopleSent) return
        feed.tenantMember(MEMBERS, TENANT, APPROVER, "Anna", "Approver")
        feed.tenantMember(MEMBERS, TENANT, WRITER, "Walter", "Writer")
        peopleSent = true
    }

    @Test
    fun `the approval settings turn the process on and decide who may approve`() {
        // With approval off the wiki has no approvers, and the writer, holding only WRITER rights,
        // is refused the settings change with 403.
        val wiki = wiki(approval = false)
        assertThat(approvers(wiki)).isEmpty()
        assertThat(status(HttpMethod.PUT, settingsUri(wiki), settings(enabled = true, writersMayApprove = false), api(WRITER))).isEqualTo(403)

        val settings = ok(HttpMethod.PUT, settingsUri(wiki), settings(enabled = true, writersMayApprove = false), api(APPROVER))
        assertThat(settings["approvalProcessEnabled"].booleanValue()).isTrue()
        assertThat(settings["writersMayApprove"].booleanValue()).isFalse()
        // With writersMayApprove false, only the manager is listed as an approver.
        assertThat(approvers(wiki)).containsExactly(APPROVER)
        // articles are no longer published directly, and a writer is no approver yet
        assertThat(status(HttpMethod.POST, "/api/articles", article(wiki, "Direct"), api(WRITER))).isEqualTo(400)
        // Naming the writer as approver fails with 400 while writers may not approve, even though
        // the manager sends the request.
        assertThat(status(HttpMethod.POST, "/api/articles/requestApproval", approvalRequest(wiki, "By writer", approver = WRITER), api(APPROVER)))
            .isEqualTo(400)

        // Letting writers approve adds the writer to the approvers, and the same request now
        // succeeds.
        ok(HttpMethod.PUT, settingsUri(wiki), settings(enabled = true, writersMayApprove = true), api(APPROVER))
        assertThat(approvers(wiki)).containsExactlyInAnyOrder(APPROVER, WRITER)
        assertThat(status(HttpMethod.POST, "/api/articles/requestApproval", approvalRequest(wiki, "By writer", approver = WRITER), api(APPROVER)))
            .isEqualTo(200)
    }

    @Test
    fun `a new article goes to its approver, who is notified and accepts it`() {
        val wiki = wiki()
        val title = "Neue Regeln ${UUID.randomUUID()}"

        // The writer requests approval of a new article. The answer carries status UPDATED and an
        // article whose draft version waits for the named approver.
        val result = ok(HttpMethod.POST, "/api/articles/requestApproval", approvalRequest(wiki, title, approver = APPROVER), api(WRITER))
        assertThat(result["status"].asText()).isEqualTo("UPDATED")
        val draft = result["article"]
        val articleId = draft["id"].asText()
        val draftVersionId = draft["draftVersionId"].asText()
        assertThat(draft["approver"]["profileId"].asText()).isEqualTo(APPROVER.toString())

        // Notifications are matched by the draft version id, since their target id ends in it. The
        // German texts use typographic quotes and must match character for character.
        val created = notification("WIKI_APPROVAL_REQUEST_CREATED", draftVersionId)
        assertThat(created["receivers"]).isEqualTo(listOf("PROFILE,$APPROVER"))
        assertThat(created["tenantId"]).isEqualTo(TENANT.toString())
        assertThat(created["localizedTitle"]).isEqualTo(mapOf("de" to "Freigabe angefordert", "en" to "Approval requested"))
        assertThat(created["localizedText"]).isEqualTo(
            mapOf(
                "de" to "Walter Writer bittet Sie, den Artikel „$title“ freizugeben.",
                "en" to "Walter Writer asks you to approve the article \"$title\".",
            ),
        )

        // only the named approver may accept
        assertThat(status(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$articleId/acceptApprovalRequest", client = api(WRITER))).isEqualTo(400)
        val accepted = ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$articleId/acceptApprovalRequest", client = api(APPROVER)).asText()
        // Accepting returns the id of the version it published, which is the former draft version
        // id.
        assertThat(accepted).isEqualTo(draftVersionId)

        val article = readArticle(api(WRITER), articleId)
        assertThat(article["title"].asText()).isEqualTo(title)
        // After acceptance there is no draft and no pending approver, while approvedBy names the
        // profile that accepted.
        assertThat(article["draftVersionId"].isNull).isTrue()
        assertThat(article["approver"].isNull).isTrue()
        assertThat(article["approvedBy"]["fullName"].asText()).isEqualTo("Anna Approver")

        val acceptance = notification("WIKI_APPROVAL_REQUEST_ACCEPTED", draftVersionId)
        assertThat(acceptance["receivers"]).isEqualTo(listOf("PROFILE,$WRITER"))
        assertThat(acceptance["localizedText"]).isEqualTo(
            mapOf(
                "de" to "Anna Approver hat den Artikel „$title“ freigegeben und veröffentlicht.",
                "en" to "Anna Approver approved and published the article \"$title\".",
            ),
        )
        // For a first publication the payload holds only the new version, so secondVersionId is
        // null.
        assertThat(payload(acceptance))
            .containsEntry("firstVersionId", "ARTICLE_VERSION,${article["articleVersionId"].asText()}")
            .containsEntry("secondVersionId", null)
        // the approver's request notification is archived
        awaitArchived(draftVersionId)
    }

    @Test
    fun `the approver rejects a change of a published article, which stays as it was`() {
        val wiki = wiki(approval = false)
        // The article is published directly before approval is switched on, so a published version
        // exists to compare against.
        val articleId = ok(HttpMethod.POST, "/api/articles", article(wiki, "Published"), api(WRITER))["id"].asText()
        val publishedVersionId = readArticle(api(WRITER), articleId)["articleVersionId"].asText()
        ok(HttpMethod.PUT, settingsUri(wiki), settings(enabled = true, writersMayApprove = false), api(APPROVER))

        val result = ok(
            HttpMethod.PUT,
            "/api/articles/WIKI_ARTICLE,$articleId/requestApproval",
            mapOf("title" to "Changed", "content" to PM_CONTENT, "textContent" to "Text", "approver" to APPROVER),
            api(WRITER),
        )
        assertThat(result["status"].asText()).isEqualTo("UPDATED")
        val draftVersionId = result["article"]["draftVersionId"].asText()
        // preferDraft=true reads the pending draft, while the default read below still shows the
        // published version.
        assertThat(readArticle(api(WRITER), articleId, preferDraft = true)["title"].asText()).isEqualTo("Changed")

        val rejected = ok(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$articleId/rejectApprovalRequest", client = api(APPROVER)).asText()
        assertThat(rejected).isEqualTo(draftVersionId)
        val article = readArticle(api(WRITER), articleId)
        assertThat(article["title"].asText()).isEqualTo("Published")
        assertThat(article["articleVersionId"].asText()).isEqualTo(publishedVersionId)
        assertThat(article["approver"].isNull).isTrue()
        // The rejected draft stays in the version history, flagged as rejected.
        val draftInHistory = ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$articleId/versionHistory", client = api(WRITER))["content"]
            .single { it.path("isDraft").booleanValue() }
        assertThat(draftInHistory["wasRejected"].booleanValue()).isTrue()
        // a rejected request is no longer pending
        assertThat(status(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$articleId/acceptApprovalRequest", client = api(APPROVER))).isNotEqualTo(200)

        val rejection = notification("WIKI_APPROVAL_REQUEST_REJECTED", draftVersionId)
        assertThat(rejection["receivers"]).isEqualTo(listOf("PROFILE,$WRITER"))
        assertThat(rejection["localizedTitle"]).isEqualTo(mapOf("de" to "Freigabe abgelehnt", "en" to "Approval rejected"))
        assertThat(rejection["localizedText"]).isEqualTo(
            mapOf(
                "de" to "Anna Approver hat die Freigabe des Artikels „Changed“ abgelehnt.",
                "en" to "Anna Approver rejected the approval of the article \"Changed\".",
            ),
        )
        // The rejection payload pairs the rejected draft with the published version it would have
        // replaced.
        assertThat(payload(rejection))
            .containsEntry("firstVersionId", "ARTICLE_VERSION,$draftVersionId")
            .containsEntry("secondVersionId", "ARTICLE_VERSION,$publishedVersionId")
    }

    @Test
    fun `a changed draft withdraws the pending request and its notification`() {
        val wiki = wiki()
        val draft = ok(HttpMethod.POST, "/api/articles/requestApproval", approvalRequest(wiki, "First draft", approver = APPROVER), api(WRITER))["article"]
        val articleId = draft["id"].asText()
        val draftVersionId = draft["draftVersionId"].asText()

        // Saving a new draft without naming an approver withdraws the pending request. The
        // approver field clears, acceptance no longer succeeds, and the approver's request
        // notification is archived.
        ok(
            HttpMethod.PUT,
            "/api/articles/WIKI_ARTICLE,$articleId/saveDraft",
            mapOf("title" to "Second draft", "content" to PM_CONTENT, "textContent" to "Text"),
            api(WRITER),
        )

        val changed = readArticle(api(WRITER), articleId, preferDraft = true)
        assertThat(changed["title"].asText()).isEqualTo("Second draft")
        assertThat(changed["approver"].isNull).isTrue()
        assertThat(status(HttpMethod.PUT, "/api/articles/WIKI_ARTICLE,$articleId/acceptApprovalRequest", client = api(APPROVER))).isNotEqualTo(200)
        awaitArchived(draftVersionId)
    }

    @Test
    fun `a published version notifies the subscribers who may read it, but not its publisher`() {
        // Approval stays off here, so the approver can publish versions directly.
        val wiki = wiki(approval = false)
        val wikiTitle = ok(HttpMethod.GET, "/api/wikis/WIKI_WIKI,$wiki", client = api(APPROVER))["title"].asText()
        val articleId = ok(HttpMethod.POST, "/api/articles", article(wiki, "Version 1"), api(APPROVER))["id"].asText()
        // Both profiles subscribe with notifications. The approver is also the publisher and is
        // expected to be left out of the receivers.
        for (subscriber in listOf(api(WRITER), api(APPROVER))) {
            ok(HttpMethod.PUT, "/api/subscriptions", mapOf("itemId" to "WIKI_ARTICLE,$articleId", "subscriptionState" to "FAVORITE_WITH_NOTIFICATIONS"), subscriber)
        }

        // Version 2 is published without a notification, so only Version 3 may appear among the
        // dispatched titles checked below.
        publish(articleId, "Version 2", sendNotification = false)
        publish(articleId, "Version 3", sendNotification = true)

        // Several notifications may target this article, so the extra predicate picks the one
        // titled Version 3.
        val published = notification("WIKI_ARTICLE_VERSION_PUBLISHED", articleId) { it["title"] == "Version 3" }
        assertThat(published["receivers"]).isEqualTo(listOf("PROFILE,$WRITER"))
        assertThat(published["defaultMailContainerName"]).isEqualTo(wikiTitle)
        assertThat(published["localizedText"]).isEqualTo(
            mapOf(
                "de" to "Anna Approver hat eine neue Version des Artikels veröffentlicht.",
                "en" to "Anna Approver published a new version of the article.",
            ),
        )
        // Collects the title of every dispatched notification for this article. takeIf turns an
        // empty list into null, the same no-match value the other helpers pass to feed.await
        // through firstOrNull.
        val titles = feed.await(NOTIFICATIONS) { records ->
            records.map { command(it.value()) }.filter { it["action"] == "DISPATCH" }.map { it["notification"] as Map<*, *> }
                .filter { it["targetId"] == "WIKI_ARTICLE,$articleId" }.map { it["title"] }.takeIf { it.isNotEmpty() }
        }
        assertThat(titles).containsExactly("Version 3")
    }

    /** A new wiki managed by the approver with the writer as writer, the approval process on or off. */
    private fun wiki(approval: Boolean = true): String {
        // Each wiki gets a random title, so tests never share one.
        val wiki = eventually {
            ok(
                HttpMethod.POST,
                "/api/wikis",
                mapOf("title" to "Approval ${UUID.randomUUID()}", "description" to "Wiki of the approval jobs", "coverImageDocumentId" to null),
                api(APPROVER),
            )["id"].asText()
        }
        // The grant list makes the approver MANAGER and the writer WRITER. Approval is switched on
        // afterwards only when approval is true.
        eventually {
            ok(
                HttpMethod.PUT,
                "/api/wikis/WIKI_WIKI,$wiki/permissions",
                listOf(mapOf("granteeId" to "PROFILE,$APPROVER", "type" to "MANAGER"), mapOf("granteeId" to "PROFILE,$WRITER", "type" to "WRITER")),
                api(APPROVER),
            )
        }
        if (approval) ok(HttpMethod.PUT, settingsUri(wiki), settings(enabled = true, writersMayApprove = false), api(APPROVER))
        return wiki
    }

    private fun settingsUri(wiki: String) = "/api/wikis/WIKI_WIKI,$wiki/approvalProcessSettings"

    private fun settings(enabled: Boolean, writersMayApprove: Boolean) =
        mapOf("approvalProcessEnabled" to enabled, "writersMayApprove" to writersMayApprove)

    /**
     * Returns the profile ids of the wiki's approvers, read as the approver.
     */
    private fun approvers(wiki: String): List<Long> =
        ok(HttpMethod.GET, "/api/wikis/WIKI_WIKI,$wiki/approvers", client = api(APPROVER)).map { it["profileId"].asLong() }

    /** A published article of [title] in the wiki. */
    private fun article(wiki: String, title: String) =
        mapOf("parentId" to "WIKI_WIKI,$wiki", "title" to title, "content" to PM_CONTENT, "textContent" to "Text", "isDraft" to false)

    /** A new article of [title] in the wiki, sent to [approver]. */
    private fun approvalRequest(wiki: String, title: String, approver: Long) =
        mapOf("parentId" to "WIKI_WIKI,$wiki", "title" to title, "content" to PM_CONTENT, "textContent" to "Text", "approver" to approver)

    /**
     * preferDraft chooses between reading the pending draft and the published version.
     */
    private fun readArticle(client: RestClient, articleId: String, preferDraft: Boolean = false): JsonNode =
        ok(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$articleId?preferDraft=$preferDraft", client = client)

    /**
     * Publishing always runs as the approver, who is the wiki's manager.
     */
    private fun publish(articleId: String, title: String, sendNotification: Boolean) {
        ok(
            HttpMethod.PUT,
            "/api/articles/WIKI_ARTICLE,$articleId/publish",
            mapOf("title" to title, "content" to PM_CONTENT, "textContent" to "Text", "sendNotification" to sendNotification),
            api(APPROVER),
        )
    }

    /** The notification of [type] about [targetId] that the service dispatched. */
    private fun notification(type: String, targetId: String, also: (Map<*, *>) -> Boolean = { true }): Map<*, *> =
        feed.await(NOTIFICATIONS) { records ->
            records.map { command(it.value()) }.filter { it["action"] == "DISPATCH" }.map { it["notification"] as Map<*, *> }
                .firstOrNull { it["type"] == type && it["targetId"].toString().endsWith(",$targetId") && also(it) }
        }

    /** Waits for the command that archives the approver's request notification about the draft version. */
    private fun awaitArchived(draftVersionId: String) {
        // Matches the ARCHIVE command by both the draft version's target id and the approver as
        // receiver, so an archive for another profile or version does not count.
        feed.await(NOTIFICATIONS) { records ->
            records.map { command(it.value()) }.firstOrNull {
                it["action"] == "ARCHIVE" && it["targetId"] == "ARTICLE_VERSION,$draftVersionId" && it["receiver"] == "PROFILE,$APPROVER"
            }
        }
    }

    /**
     * Each record value on the topic is a JSON object, read as an untyped map.
     */
    private fun command(value: String?): Map<*, *> = json.readValue(value, Map::class.java)

    /** The version comparison a notification carries. */
    private fun payload(notification: Map<*, *>): Map<String, Any?> =
        json.readValue(notification["payload"] as String, Map::class.java).mapKeys { it.key.toString() }

    companion object {
        /**
         * The topic the notification commands are read from.
         */
        const val NOTIFICATIONS = "just.notifications"

        /** The group that makes the profiles of this class members of TENANT. */
        private val MEMBERS: UUID = UUID.randomUUID()
        /**
         * Fresh profile ids, drawn once when the class loads and shared by all its tests.
         */
        private val APPROVER = freshProfileId()
        private val WRITER = freshProfileId()

        /**
         * Volatile, so a write in one test's setup is seen by later tests whichever thread runs
         * them.
         */
        @Volatile
        private var peopleSent = false
    }
}
