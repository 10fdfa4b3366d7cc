package de.braretix.wikiservice

import de.braretix.wikiservice.PeopleJobsKit.LIST
import de.braretix.wikiservice.PeopleJobsKit.MAP
import de.braretix.wikiservice.PeopleJobsKit.PM_CONTENT
import de.braretix.wikiservice.PeopleJobsKit.eventually
import de.braretix.wikiservice.PeopleJobsKit.freshProfileId
import de.braretix.wikiservice.PeopleJobsKit.status
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.MediaType
import org.springframework.web.client.RestClient

/**
 * The approval workflow (J5), a wiki's approval settings (J6) and the notifications of subscribers and approvers
 * (J43), read back from the notification topic.
 */
class ApprovalJobsTest : JobTest() {

    @Value("\${spring.embedded.kafka.brokers}")
    private lateinit var brokers: String

    private val feed get() = KafkaFeed.of(brokers)

    @BeforeEach
    fun people() {
        if (peopleSent) return
        feed.tenantMember(MEMBERS, TENANT, APPROVER, "Anna", "Approver")
        feed.tenantMember(MEMBERS, TENANT, WRITER, "Walter", "Writer")
        peopleSent = true
    }

    @Test
    fun `J6 the approval settings turn the process on and decide who may approve`() {
        val wiki = wiki(approval = false)
        assertThat(approvers(wiki)).isEmpty()
        assertThat(status(settingsRequest(api(WRITER), wiki, enabled = true, writersMayApprove = false))).isEqualTo(403)

        val settings = settingsRequest(api(APPROVER), wiki, enabled = true, writersMayApprove = false).retrieve().body(MAP)!!
        assertThat(settings).containsEntry("approvalProcessEnabled", true).containsEntry("writersMayApprove", false)
        assertThat(approvers(wiki)).containsExactly(APPROVER)
        // articles are no longer published directly, and a writer is no approver yet
        assertThat(status(createArticle(api(WRITER), wiki, "Direct"))).isEqualTo(400)
        assertThat(status(requestApprovalForNew(api(APPROVER), wiki, "By writer", approver = WRITER))).isEqualTo(400)

        settingsRequest(api(APPROVER), wiki, enabled = true, writersMayApprove = true).retrieve().toBodilessEntity()
        assertThat(approvers(wiki)).containsExactlyInAnyOrder(APPROVER, WRITER)
        assertThat(status(requestApprovalForNew(api(APPROVER), wiki, "By writer", approver = WRITER))).isEqualTo(200)
    }

    @Test
    fun `J5 J43 a new article goes to its approver, who is notified and accepts it`() {
        val wiki = wiki()
        val title = "Neue Regeln ${UUID.randomUUID()}"

        val result = requestApprovalForNew(api(WRITER), wiki, title, approver = APPROVER).retrieve().body(MAP)!!
        assertThat(result["status"]).isEqualTo("UPDATED")
        val draft = result["article"] as Map<*, *>
        val articleId = draft["id"] as String
        val draftVersionId = draft["draftVersionId"] as String
        assertThat((draft["approver"] as Map<*, *>)["profileId"].toString()).isEqualTo(APPROVER.toString())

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
        assertThat(status(api(WRITER).put().uri("/api/articles/{id}/acceptApprovalRequest", "WIKI_ARTICLE,$articleId")))
            .isEqualTo(400)
        val accepted = api(APPROVER).put().uri("/api/articles/{id}/acceptApprovalRequest", "WIKI_ARTICLE,$articleId")
            .retrieve().body(String::class.java)!!.trim('"')
        assertThat(accepted).isEqualTo(draftVersionId)

        val article = readArticle(api(WRITER), articleId)
        assertThat(article["title"]).isEqualTo(title)
        assertThat(article["draftVersionId"]).isNull()
        assertThat(article["approver"]).isNull()
        assertThat((article["approvedBy"] as Map<*, *>)["fullName"]).isEqualTo("Anna Approver")

        val acceptance = notification("WIKI_APPROVAL_REQUEST_ACCEPTED", draftVersionId)
        assertThat(acceptance["receivers"]).isEqualTo(listOf("PROFILE,$WRITER"))
        assertThat(acceptance["localizedText"]).isEqualTo(
            mapOf(
                "de" to "Anna Approver hat den Artikel „$title“ freigegeben und veröffentlicht.",
                "en" to "Anna Approver approved and published the article \"$title\".",
            ),
        )
        assertThat(payload(acceptance))
            .containsEntry("firstVersionId", "ARTICLE_VERSION,${article["articleVersionId"]}")
            .containsEntry("secondVersionId", null)
        // the approver's request notification is archived
        awaitArchived(draftVersionId)
    }

    @Test
    fun `J5 J43 the approver rejects a change of a published article, which stays as it was`() {
        val wiki = wiki(approval = false)
        val articleId = createArticle(api(WRITER), wiki, "Published").retrieve().body(MAP)!!["id"] as String
        val publishedVersionId = readArticle(api(WRITER), articleId)["articleVersionId"]
        settingsRequest(api(APPROVER), wiki, enabled = true, writersMayApprove = false).retrieve().toBodilessEntity()

        val result = api(WRITER).put().uri("/api/articles/{id}/requestApproval", "WIKI_ARTICLE,$articleId")
            .contentType(MediaType.APPLICATION_JSON)
            .body(mapOf("title" to "Changed", "content" to PM_CONTENT, "textContent" to "Text", "approver" to APPROVER))
            .retrieve().body(MAP)!!
        assertThat(result["status"]).isEqualTo("UPDATED")
        val draftVersionId = (result["article"] as Map<*, *>)["draftVersionId"] as String
        assertThat(readArticle(api(WRITER), articleId, preferDraft = true)["title"]).isEqualTo("Changed")

        val rejected = api(APPROVER).put().uri("/api/articles/{id}/rejectApprovalRequest", "WIKI_ARTICLE,$articleId")
            .retrieve().body(String::class.java)!!.trim('"')
        assertThat(rejected).isEqualTo(draftVersionId)
        val article = readArticle(api(WRITER), articleId)
        assertThat(article).containsEntry("title", "Published").containsEntry("articleVersionId", publishedVersionId)
            .containsEntry("approver", null)
        val draftInHistory = api(WRITER).get().uri("/api/articles/{id}/versionHistory", "WIKI_ARTICLE,$articleId")
            .retrieve().body(MAP)!!["content"].let { it as List<*> }.map { it as Map<*, *> }.single { it["isDraft"] == true }
        assertThat(draftInHistory["wasRejected"]).isEqualTo(true)
        // a rejected request is no longer pending
        assertThat(status(api(APPROVER).put().uri("/api/articles/{id}/acceptApprovalRequest", "WIKI_ARTICLE,$articleId")))
            .isNotEqualTo(200)

        val rejection = notification("WIKI_APPROVAL_REQUEST_REJECTED", draftVersionId)
        assertThat(rejection["receivers"]).isEqualTo(listOf("PROFILE,$WRITER"))
        assertThat(rejection["localizedTitle"]).isEqualTo(mapOf("de" to "Freigabe abgelehnt", "en" to "Approval rejected"))
        assertThat(rejection["localizedText"]).isEqualTo(
            mapOf(
                "de" to "Anna Approver hat die Freigabe des Artikels „Changed“ abgelehnt.",
                "en" to "Anna Approver rejected the approval of the article \"Changed\".",
            ),
        )
        assertThat(payload(rejection))
            .containsEntry("firstVersionId", "ARTICLE_VERSION,$draftVersionId")
            .containsEntry("secondVersionId", "ARTICLE_VERSION,$publishedVersionId")
    }

    @Test
    fun `J5 J43 a changed draft withdraws the pending request and its notification`() {
        val wiki = wiki()
        val draft = requestApprovalForNew(api(WRITER), wiki, "First draft", approver = APPROVER).retrieve().body(MAP)!!["article"] as Map<*, *>
        val articleId = draft["id"] as String
        val draftVersionId = draft["draftVersionId"] as String

        api(WRITER).put().uri("/api/articles/{id}/saveDraft", "WIKI_ARTICLE,$articleId")
            .contentType(MediaType.APPLICATION_JSON)
            .body(mapOf("title" to "Second draft", "content" to PM_CONTENT, "textContent" to "Text"))
            .retrieve().toBodilessEntity()

        assertThat(readArticle(api(WRITER), articleId, preferDraft = true)).containsEntry("title", "Second draft").containsEntry("approver", null)
        assertThat(status(api(APPROVER).put().uri("/api/articles/{id}/acceptApprovalRequest", "WIKI_ARTICLE,$articleId")))
            .isNotEqualTo(200)
        awaitArchived(draftVersionId)
    }

    @Test
    fun `J43 a published version notifies the subscribers who may read it, but not its publisher`() {
        val wiki = wiki(approval = false)
        val wikiTitle = api(APPROVER).get().uri("/api/wikis/{id}", "WIKI_WIKI,$wiki").retrieve().body(MAP)!!["title"]
        val articleId = createArticle(api(APPROVER), wiki, "Version 1").retrieve().body(MAP)!!["id"] as String
        for (subscriber in listOf(api(WRITER), api(APPROVER))) {
            subscriber.put().uri("/api/subscriptions")
                .contentType(MediaType.APPLICATION_JSON)
                .body(mapOf("itemId" to "WIKI_ARTICLE,$articleId", "subscriptionState" to "FAVORITE_WITH_NOTIFICATIONS"))
                .retrieve().toBodilessEntity()
        }

        publish(articleId, "Version 2", sendNotification = false)
        publish(articleId, "Version 3", sendNotification = true)

        val published = notification("WIKI_ARTICLE_VERSION_PUBLISHED", articleId) { it["title"] == "Version 3" }
        assertThat(published["receivers"]).isEqualTo(listOf("PROFILE,$WRITER"))
        assertThat(published["defaultMailContainerName"]).isEqualTo(wikiTitle)
        assertThat(published["localizedText"]).isEqualTo(
            mapOf(
                "de" to "Anna Approver hat eine neue Version des Artikels veröffentlicht.",
                "en" to "Anna Approver published a new version of the article.",
            ),
        )
        val titles = feed.await(NOTIFICATIONS) { records ->
            records.map { command(it.value()) }.filter { it["action"] == "DISPATCH" }.map { it["notification"] as Map<*, *> }
                .filter { it["targetId"] == "WIKI_ARTICLE,$articleId" }.map { it["title"] }.takeIf { it.isNotEmpty() }
        }
        assertThat(titles).containsExactly("Version 3")
    }

    /** A new wiki managed by the approver with the writer as writer, the approval process on or off. */
    private fun wiki(approval: Boolean = true): String {
        val wiki = eventually {
            api(APPROVER).post().uri("/api/wikis")
                .contentType(MediaType.APPLICATION_JSON)
                .body(mapOf("title" to "Approval ${UUID.randomUUID()}", "description" to "Wiki of the approval jobs", "coverImageDocumentId" to null))
                .retrieve().body(MAP)!!["id"] as String
        }
        eventually {
            api(APPROVER).put().uri("/api/wikis/{id}/permissions", "WIKI_WIKI,$wiki")
                .contentType(MediaType.APPLICATION_JSON)
                .body(listOf(mapOf("granteeId" to "PROFILE,$APPROVER", "type" to "MANAGER"), mapOf("granteeId" to "PROFILE,$WRITER", "type" to "WRITER")))
                .retrieve().toBodilessEntity()
        }
        if (approval) settingsRequest(api(APPROVER), wiki, enabled = true, writersMayApprove = false).retrieve().toBodilessEntity()
        return wiki
    }

    private fun settingsRequest(client: RestClient, wiki: String, enabled: Boolean, writersMayApprove: Boolean) =
        client.put().uri("/api/wikis/{id}/approvalProcessSettings", "WIKI_WIKI,$wiki")
            .contentType(MediaType.APPLICATION_JSON)
            .body(mapOf("approvalProcessEnabled" to enabled, "writersMayApprove" to writersMayApprove))

    private fun approvers(wiki: String): List<Long> =
        api(APPROVER).get().uri("/api/wikis/{id}/approvers", "WIKI_WIKI,$wiki").retrieve().body(LIST)!!
            .map { it["profileId"].toString().toLong() }

    private fun createArticle(client: RestClient, wiki: String, title: String) =
        client.post().uri("/api/articles")
            .contentType(MediaType.APPLICATION_JSON)
            .body(mapOf("parentId" to "WIKI_WIKI,$wiki", "title" to title, "content" to PM_CONTENT, "textContent" to "Text", "isDraft" to false))

    private fun requestApprovalForNew(client: RestClient, wiki: String, title: String, approver: Long) =
        client.post().uri("/api/articles/requestApproval")
            .contentType(MediaType.APPLICATION_JSON)
            .body(mapOf("parentId" to "WIKI_WIKI,$wiki", "title" to title, "content" to PM_CONTENT, "textContent" to "Text", "approver" to approver))

    private fun readArticle(client: RestClient, articleId: String, preferDraft: Boolean = false): Map<String, Any?> =
        client.get().uri("/api/articles/{id}?preferDraft={draft}", "WIKI_ARTICLE,$articleId", preferDraft).retrieve().body(MAP)!!

    private fun publish(articleId: String, title: String, sendNotification: Boolean) {
        api(APPROVER).put().uri("/api/articles/{id}/publish", "WIKI_ARTICLE,$articleId")
            .contentType(MediaType.APPLICATION_JSON)
            .body(mapOf("title" to title, "content" to PM_CONTENT, "textContent" to "Text", "sendNotification" to sendNotification))
            .retrieve().toBodilessEntity()
    }

    /** The notification of [type] about [targetId] that the service dispatched. */
    private fun notification(type: String, targetId: String, also: (Map<*, *>) -> Boolean = { true }): Map<*, *> =
        feed.await(NOTIFICATIONS) { records ->
            records.map { command(it.value()) }.filter { it["action"] == "DISPATCH" }.map { it["notification"] as Map<*, *> }
                .firstOrNull { it["type"] == type && it["targetId"].toString().endsWith(",$targetId") && also(it) }
        }

    /** Waits for the command that archives the approver's request notification about the draft version. */
    private fun awaitArchived(draftVersionId: String) {
        feed.await(NOTIFICATIONS) { records ->
            records.map { command(it.value()) }.firstOrNull {
                it["action"] == "ARCHIVE" && it["targetId"] == "ARTICLE_VERSION,$draftVersionId" && it["receiver"] == "PROFILE,$APPROVER"
            }
        }
    }

    private fun command(json: String?): Map<*, *> = KafkaFeed.JSON.readValue(json, Map::class.java)

    /** The version comparison a notification carries. */
    private fun payload(notification: Map<*, *>): Map<String, Any?> =
        KafkaFeed.JSON.readValue(notification["payload"] as String, Map::class.java).mapKeys { it.key.toString() }

    companion object {
        const val NOTIFICATIONS = "just.notifications"

        /** The group that makes the profiles of this class members of TENANT. */
        private val MEMBERS: UUID = UUID.randomUUID()
        private val APPROVER = freshProfileId()
        private val WRITER = freshProfileId()

        @Volatile
        private var peopleSent = false
    }
}
