/*
 * Exercises the wiki REST API and the internal endpoints, acting as MANAGER, MEMBER or STRANGER
 * through api(profile). Helpers build wikis, set permission lists and read every preview page.
 * setPermissions uses call, which hands back the status instead of failing, so rejections can be
 * asserted. published waits on Kafka topics until the last record of each expected key carries the
 * expected value, which ties REST actions to what the permission service is sent. Tests use random
 * markers and fresh wikis so they can share the tenant with other tests, and the one that changes
 * a tenant setting restores it in a finally block.
 */
package de.braretix.wikiservice

import com.fasterxml.jackson.databind.JsonNode
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpMethod
import org.springframework.web.client.RestClient

/**
 * Wikis, the global config, the internal endpoints and what the wiki publishes for the permission service. Path
 * variables carry typed ids ("WIKI_WIKI,<uuid>", "TENANT,<uuid>"), request bodies bare UUIDs for wiki ids and
 * "PROFILE,<n>" for grantee ids; responses write bare UUIDs, map keys the typed form.
 */
class WikiJobsTest : JobTest() {

    /**
     * The version read from the just.version property, which the internal version endpoint must
     * return unchanged.
     */
    @Value("\${just.version}")
    private lateinit var version: String

    /**
     * Defaults to a unique title and MANAGER as creator, who becomes the wiki's manager.
     */
    private fun createWiki(title: String = "Wiki ${UUID.randomUUID()}", profile: Long = MANAGER): String =
        ok(HttpMethod.POST, "/api/wikis", mapOf("title" to title, "description" to "About $title"), client = api(profile))["id"].asText()

    /**
     * Each pair is a profile id and a permission type, sent as "PROFILE,<id>". The whole list
     * replaces the wiki's permissions.
     */
    private fun setPermissions(wiki: String, vararg grants: Pair<Long, String>, profile: Long = MANAGER): Answer =
        call(
            HttpMethod.PUT, "/api/wikis/${w(wiki)}/permissions",
            grants.map { (grantee, type) -> mapOf("granteeId" to "PROFILE,$grantee", "type" to type) }, api(profile),
        )

    /**
     * Typed grantee id to permission type, as MANAGER reads them.
     */
    private fun grants(wiki: String): Map<String, String> =
        ok(HttpMethod.GET, "/api/wikis/${w(wiki)}/permissions").associate { it["grantee"]["id"].asText() to it["type"].asText() }

    /** Every preview the profile sees, sorted as asked, collected page by page. */
    private fun allPreviews(sortKey: String, direction: String, profile: Long = MANAGER): List<JsonNode> {
        val all = mutableListOf<JsonNode>()
        var page = 0
        do {
            // The page counter is used and then incremented; a page size of 100 is the most the
            // endpoint serves.
            val answer = ok(HttpMethod.GET, "/api/wikiPreviews?page=${page++}&pageSize=100&sortKey=$sortKey&sortDirection=$direction", client = api(profile))
            all.addAll(answer["content"])
        } while (!answer["last"].asBoolean())
        return all
    }

    /** A file uploaded to drive's temporary storage, as the editor does before it names a cover image. */
    private fun upload(name: String): String =
        json.readTree(
            RestClient.create("http://localhost:${standIns.port}").post().uri("/drive/internal/tmp?name=$name")
                .body(ByteArray(16)).retrieve().body(String::class.java)
        )["id"].asText()

    /** Waits until the last record of each key on [topic] carries its expected value (null: a tombstone). */
    private fun published(topic: String, vararg expected: Pair<String, String?>) {
        val wanted = expected.toMap()
        // associate keeps the later value for a repeated key, so each key maps to its last record;
        // takeIf gives null until the map equals wanted, and a tombstone's null value matches an
        // expected null.
        feed.await(topic) { records -> records.filter { it.key() in wanted }.associate { it.key() to it.value() }.takeIf { it == wanted } }
    }

    @Test
    fun `a created wiki makes its creator its manager and subscriber`() {
        val cover = upload("cover.png")
        val created = ok(
            HttpMethod.POST, "/api/wikis", mapOf("title" to "  Team handbook  ", "description" to "How we work", "coverImageDocumentId" to cover), client = api(MEMBER)
        )
        val wiki = created["id"].asText()
        // The title comes back trimmed of surrounding blanks.
        assertThat(created["title"].asText()).isEqualTo("Team handbook")
        assertThat(created["coverImageDocumentId"].asText()).isEqualTo(cover)
        assertThat(created["tenantId"].asText()).isEqualTo(TENANT.toString())
        // updatedBy carries the creator's full name from the profile data the wiki holds.
        assertThat(created["updatedBy"]["fullName"].asText()).isEqualTo("Mick Member")

        val read = ok(HttpMethod.GET, "/api/wikis/${w(wiki)}", client = api(MEMBER))
        assertThat(read["isManager"].asBoolean()).isTrue()
        assertThat(read["isWriter"].asBoolean()).isTrue()
        // The creator is subscribed with notifications on creation.
        assertThat(read["subscriptionState"].asText()).isEqualTo("FAVORITE_WITH_NOTIFICATIONS")
        val own = ok(HttpMethod.GET, "/api/wikis/${w(wiki)}/permissions", client = api(MEMBER))
        assertThat(own.map { it["grantee"]["id"].asText() to it["type"].asText() }).containsExactly("PROFILE,$MEMBER" to "MANAGER")
        assertThat(own[0]["grantee"]["name"].asText()).isEqualTo("Mick Member")

        // STRANGER may neither read this wiki nor create one.
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}", client = api(STRANGER))).isEqualTo(403)
        assertThat(status(HttpMethod.POST, "/api/wikis", mapOf("title" to "Foreign", "description" to "d"), client = api(STRANGER))).isEqualTo(403)
        // A title of blanks is empty once trimmed and is refused.
        assertThat(status(HttpMethod.POST, "/api/wikis", mapOf("title" to "  ", "description" to "d"), client = api(MEMBER))).isEqualTo(400)
        // A cover upload named notes.txt is refused, while the .png and .jpg uploads are accepted.
        assertThat(status(HttpMethod.POST, "/api/wikis", mapOf("title" to "T", "description" to "d", "coverImageDocumentId" to upload("notes.txt")), client = api(MEMBER)))
            .isEqualTo(400)
    }

    @Test
    fun `a wiki is read, updated and deleted by its managers only`() {
        val wiki = createWiki("Before")
        val read = ok(HttpMethod.GET, "/api/wikis/${w(wiki)}")
        assertThat(read["id"].asText()).isEqualTo(wiki)
        assertThat(read["description"].asText()).isEqualTo("About Before")

        val updated = ok(HttpMethod.PUT, "/api/wikis/${w(wiki)}", mapOf("title" to "  After ", "description" to "Changed"))
        assertThat(updated["title"].asText()).isEqualTo("After")
        assertThat(ok(HttpMethod.GET, "/api/wikis/${w(wiki)}")["description"].asText()).isEqualTo("Changed")
        // A blank description is refused just like a blank title.
        assertThat(status(HttpMethod.PUT, "/api/wikis/${w(wiki)}", mapOf("title" to "After", "description" to " "))).isEqualTo(400)
        val cover = upload("cover.jpg")
        val withCover = mapOf("title" to "After", "description" to "Changed", "coverImageDocumentId" to cover)
        assertThat(ok(HttpMethod.PUT, "/api/wikis/${w(wiki)}", withCover)["coverImageDocumentId"].asText()).isEqualTo(cover)
        assertThat(status(HttpMethod.PUT, "/api/wikis/${w(wiki)}", withCover + ("coverImageDocumentId" to upload("notes.txt")))).isEqualTo(400)
        // The refused update left the earlier cover in place.
        assertThat(ok(HttpMethod.GET, "/api/wikis/${w(wiki)}")["coverImageDocumentId"].asText()).isEqualTo(cover)
        // leaving the cover out removes it
        assertThat(ok(HttpMethod.PUT, "/api/wikis/${w(wiki)}", mapOf("title" to "After", "description" to "Changed"))["coverImageDocumentId"].isNull)
            .isTrue()
        // the member holds no permission on the wiki
        assertThat(status(HttpMethod.PUT, "/api/wikis/${w(wiki)}", mapOf("title" to "Hijacked", "description" to "x"), client = api(MEMBER))).isEqualTo(403)
        // MEMBER holds no grant on this wiki, so deleting it fails as well.
        assertThat(status(HttpMethod.DELETE, "/api/wikis/${w(wiki)}", client = api(MEMBER))).isEqualTo(403)
        assertThat(ok(HttpMethod.GET, "/api/wikis/${w(wiki)}")["title"].asText()).isEqualTo("After")

        // The delete answers with the wiki as it was before deletion.
        assertThat(ok(HttpMethod.DELETE, "/api/wikis/${w(wiki)}")["title"].asText()).isEqualTo("After")
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}")).isEqualTo(404)
        // An id that never existed gives the same 404 as a deleted wiki.
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(UUID.randomUUID().toString())}")).isEqualTo(404)
    }

    @Test
    fun `wiki previews are sorted and paged, and members see only the wikis granted to them`() {
        // A random marker in the titles lets mine() pick these three wikis out of all the tenant's
        // wikis.
        val marker = "pv${UUID.randomUUID().toString().take(8)}"
        val b = createWiki("$marker B")
        val a = createWiki("$marker A")
        val c = createWiki("$marker C")
        // Only c is unsubscribed, so in SUBSCRIBED order it comes first ascending and last
        // descending, while a and b stay FAVORITE.
        ok(HttpMethod.PUT, "/api/subscriptions", mapOf("itemId" to w(c), "subscriptionState" to "NONE"))
        fun List<JsonNode>.mine() = map { it["id"].asText() }.filter { it in setOf(a, b, c) }

        val byTitle = allPreviews("TITLE", "ASCENDING")
        assertThat(byTitle.mine()).containsExactly(a, b, c)
        assertThat(allPreviews("TITLE", "DESCENDING").mine()).containsExactly(c, b, a)
        // UPDATED ascending follows creation order b, a, c.
        assertThat(allPreviews("UPDATED", "ASCENDING").mine()).containsExactly(b, a, c)
        assertThat(allPreviews("SUBSCRIBED", "ASCENDING").mine().first()).isEqualTo(c)
        assertThat(allPreviews("SUBSCRIBED", "DESCENDING").mine().last()).isEqualTo(c)
        assertThat(byTitle.filter { it["id"].asText() in setOf(a, c) }.map { it["subscriptionState"].asText() })
            .containsExactly("FAVORITE", "NONE")

        // Page 1 with size 2 holds the third and fourth wikis of the full title order:
        // drop(2).take(2).
        val second = ok(HttpMethod.GET, "/api/wikiPreviews?page=1&pageSize=2&sortKey=TITLE&sortDirection=ASCENDING")
        assertThat(second["number"].asInt()).isEqualTo(1)
        assertThat(second["size"].asInt()).isEqualTo(2)
        assertThat(second["first"].asBoolean()).isFalse()
        assertThat(second["totalElements"].asInt()).isEqualTo(byTitle.size)
        assertThat(second["content"].map { it["id"].asText() }).isEqualTo(byTitle.drop(2).take(2).map { it["id"].asText() })
        // A requested page size of 1000 is cut to 100.
        assertThat(ok(HttpMethod.GET, "/api/wikiPreviews?pageSize=1000")["size"].asInt()).isEqualTo(100)

        // MEMBER sees none of the three until granted READER on b alone.
        assertThat(allPreviews("TITLE", "ASCENDING", MEMBER).mine()).isEmpty()
        assertThat(setPermissions(b, MANAGER to "MANAGER", MEMBER to "READER").status).isEqualTo(200)
        assertThat(allPreviews("TITLE", "ASCENDING", MEMBER).mine()).containsExactly(b)
        assertThat(allPreviews("TITLE", "ASCENDING", STRANGER).mine()).isEmpty()
    }

    @Test
    fun `move targets are the wikis one may write to, filtered by title`() {
        val marker = "mv${UUID.randomUUID().toString().take(8)}"
        val alpha = createWiki("$marker Alpha")
        val beta = createWiki("$marker Beta")
        val gamma = createWiki("$marker Gamma")
        setPermissions(alpha, MANAGER to "MANAGER", MEMBER to "WRITER")
        setPermissions(beta, MANAGER to "MANAGER", MEMBER to "READER")
        fun targets(query: String, profile: Long) =
            ok(HttpMethod.GET, "/api/wikiMoveTargets?queryString=$query", client = api(profile)).map { it["id"].asText() to it["title"].asText() }

        // the tenant manager may move into every wiki of the tenant
        assertThat(targets(marker, MANAGER)).containsExactly(alpha to "$marker Alpha", beta to "$marker Beta", gamma to "$marker Gamma")
        // Matching ignores case: the uppercased marker plus "bE" still finds only Beta.
        assertThat(targets("${marker.uppercase()} bE", MANAGER)).containsExactly(beta to "$marker Beta")
        // MEMBER writes only to alpha; the READER grant on beta does not make it a move target.
        assertThat(targets(marker, MEMBER)).containsExactly(alpha to "$marker Alpha")
        assertThat(targets(marker, STRANGER)).isEmpty()
    }

    @Test
    fun `the permissions set on a wiki decide who may read, write and manage it`() {
        val wiki = createWiki()
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}", client = api(MEMBER))).isEqualTo(403)

        val set = setPermissions(wiki, MANAGER to "MANAGER", MEMBER to "READER")
        assertThat(set.status).isEqualTo(200)
        assertThat(set.json.map { it["grantee"]["id"].asText() to it["type"].asText() })
            .containsExactlyInAnyOrder("PROFILE,$MANAGER" to "MANAGER", "PROFILE,$MEMBER" to "READER")
        assertThat(grants(wiki)).isEqualTo(mapOf("PROFILE,$MANAGER" to "MANAGER", "PROFILE,$MEMBER" to "READER"))

        val asReader = ok(HttpMethod.GET, "/api/wikis/${w(wiki)}", client = api(MEMBER))
        assertThat(asReader["isManager"].asBoolean()).isFalse()
        assertThat(asReader["isWriter"].asBoolean()).isFalse()
        assertThat(status(HttpMethod.PUT, "/api/wikis/${w(wiki)}", mapOf("title" to "T", "description" to "D"), client = api(MEMBER))).isEqualTo(403)
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}/permissions", client = api(MEMBER))).isEqualTo(403)
        // A reader may not change the permissions, not even to grant itself MANAGER.
        assertThat(setPermissions(wiki, MEMBER to "MANAGER", profile = MEMBER).status).isEqualTo(403)
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}", client = api(STRANGER))).isEqualTo(403)

        // a wiki keeps a manager, and only profiles of its tenant may be granted anything
        assertThat(setPermissions(wiki, MEMBER to "WRITER").status).isEqualTo(400)
        // Granting a profile outside the tenant is refused with 403, and the check below shows the
        // stored list unchanged.
        assertThat(setPermissions(wiki, MANAGER to "MANAGER", STRANGER to "READER").status).isEqualTo(403)
        assertThat(grants(wiki)).isEqualTo(mapOf("PROFILE,$MANAGER" to "MANAGER", "PROFILE,$MEMBER" to "READER"))

        setPermissions(wiki, MANAGER to "MANAGER", MEMBER to "WRITER")
        // As WRITER, MEMBER may now update the wiki.
        assertThat(ok(HttpMethod.PUT, "/api/wikis/${w(wiki)}", mapOf("title" to "By writer", "description" to "D"), client = api(MEMBER))["isWriter"].asBoolean())
            .isTrue()

        setPermissions(wiki, MANAGER to "MANAGER")
        // Leaving MEMBER out of the list removes access entirely.
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}", client = api(MEMBER))).isEqualTo(403)
    }

    @Test
    fun `a wiki's content count covers its chapters and articles, archived apart, deleted ones left out`() {
        val wiki = createWiki()
        val top = createChapter(w(wiki), "Top")
        createChapter(c(top), "Inner")
        val gone = createChapter(w(wiki), "Gone")
        createArticle(c(gone), "In gone")
        createArticle(w(wiki), "Loose")
        createArticle(c(top), "In top")
        // Chapters Top, Inner and Gone; articles Loose, In top, In gone and the archived Old.
        // Deleting Gone takes In gone along, giving 2 chapters, 2 articles and 1 archived article.
        ok(HttpMethod.PUT, "/api/articles/${a(createArticle(c(top), "Old"))}/archive")
        ok(HttpMethod.DELETE, "/api/chapters/${c(gone)}")

        val count = ok(HttpMethod.GET, "/api/wikis/${w(wiki)}/contentCount")
        assertThat(listOf(count["chapterCount"].asLong(), count["articleCount"].asLong(), count["archivedArticleCount"].asLong()))
            .containsExactly(2L, 2L, 1L)
        // A fresh wiki with nothing in it counts zero in all three fields.
        val empty = ok(HttpMethod.GET, "/api/wikis/${w(createWiki())}/contentCount")
        assertThat(listOf(empty["chapterCount"].asLong(), empty["articleCount"].asLong(), empty["archivedArticleCount"].asLong()))
            .containsExactly(0L, 0L, 0L)
        // MEMBER holds no grant here and may not read the count.
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}/contentCount", client = api(MEMBER))).isEqualTo(403)
    }

    @Test
    fun `the global config tells who may create wikis and keeps each user's overview preferences`() {
        val member = ok(HttpMethod.GET, "/api/globalConfig", client = api(MEMBER))
        assertThat(member["mayCreateWiki"].asBoolean()).isTrue()
        assertThat(member["wikiApprovalProcessEnabled"].asBoolean()).isTrue()
        // STRANGER may not create wikis, so the config says so.
        assertThat(ok(HttpMethod.GET, "/api/globalConfig", client = api(STRANGER))["mayCreateWiki"].asBoolean()).isFalse()

        for (preference in listOf(
            mapOf("key" to "TITLE", "direction" to "DESCENDING", "display" to "TABLE"),
            mapOf("key" to "UPDATED", "direction" to "ASCENDING", "display" to "GRID"),
        )) {
            // The second preference overwrites the first; each PUT echoes what was saved, and
            // globalConfig returns the latest one.
            val saved = ok(HttpMethod.PUT, "/api/overviewConfig", preference, client = api(MEMBER))
            assertThat(json.convertValue(saved, Map::class.java)).isEqualTo(preference)
            assertThat(json.convertValue(ok(HttpMethod.GET, "/api/globalConfig", client = api(MEMBER))["wikiOverviewConfig"], Map::class.java))
                .isEqualTo(preference)
        }
    }

    @Test
    fun `the service reports its version`() {
        // Read through the internal client, not the user API.
        val answer = internal().get().uri("/internal/version").retrieve().body(String::class.java)
        assertThat(answer).isNotBlank().isEqualTo(version)
    }

    @Test
    fun `wiki titles are given for the ids of existing wikis only`() {
        val kept = createWiki("Kept wiki")
        val deleted = createWiki("Deleted wiki")
        ok(HttpMethod.DELETE, "/api/wikis/${w(deleted)}")

        // The request lists bare UUIDs, and the answer is keyed by the typed id; the deleted and
        // the unknown id are left out.
        val names = call(HttpMethod.POST, "/internal/wikiNamesByIds", listOf(kept, deleted, UUID.randomUUID().toString()), client = internal())
        assertThat(names.status).isEqualTo(200)
        assertThat(json.convertValue(names.json, Map::class.java)).isEqualTo(mapOf(w(kept) to "Kept wiki"))
    }

    @Test
    fun `the tenant setting decides which wiki permission reads version history`() {
        val other = "TENANT,${UUID.randomUUID()}"
        val uri = "/internal/permissions/article_version_history"
        fun setting(tenant: String) = call(HttpMethod.GET, "$uri/$tenant", client = internal()).json.asText()
        // A tenant that never set it reads READER.
        assertThat(setting(other)).isEqualTo("READER")
        assertThat(call(HttpMethod.POST, "$uri/$other/MANAGER", client = internal()).status).isEqualTo(200)
        assertThat(setting(other)).isEqualTo("MANAGER")
        // OWNER is not an accepted value; the request is refused and the setting stays MANAGER.
        assertThat(call(HttpMethod.POST, "$uri/$other/OWNER", client = internal()).status).isEqualTo(400)
        assertThat(setting(other)).isEqualTo("MANAGER")

        val wiki = createWiki()
        val article = createArticle(w(wiki), "Versioned")
        setPermissions(wiki, MANAGER to "MANAGER", MEMBER to "READER")
        val history = "/api/articles/${a(article)}/versionHistory"
        // TENANT is shared with the other tests, so finally restores READER even when an assertion
        // fails.
        try {
            call(HttpMethod.POST, "$uri/TENANT,$TENANT/READER", client = internal())
            assertThat(status(HttpMethod.GET, history, client = api(MEMBER))).isEqualTo(200)
            assertThat(call(HttpMethod.POST, "$uri/TENANT,$TENANT/WRITER", client = internal()).status).isEqualTo(200)
            // With WRITER required, the READER member is refused while MANAGER still reads the
            // history.
            assertThat(status(HttpMethod.GET, history, client = api(MEMBER))).isEqualTo(403)
            assertThat(status(HttpMethod.GET, history)).isEqualTo(200)
        } finally {
            call(HttpMethod.POST, "$uri/TENANT,$TENANT/READER", client = internal())
        }
    }

    @Test
    fun `the wiki publishes the config, items and roles the permission service decides from`() {
        // The last config record keyed WIKI_WIKI; it is compared as JSON trees with the resource,
        // so formatting and field order do not matter.
        val config = feed.await("just.permission.config") { records -> records.lastOrNull { it.key() == "WIKI_WIKI" }?.value() }
        assertThat(json.readTree(config)).isEqualTo(json.readTree(javaClass.getResource("/wiki-permission-config.json")!!.readText()))

        // a wiki is an item below its tenant, its creator its only manager
        val wiki = createWiki(profile = MEMBER)
        // Each item record maps the item to its parent: the wiki to its tenant.
        published("just.permission.items", w(wiki) to "TENANT,$TENANT")
        // Role records are keyed role@item with a JSON array of grantees; an empty role is sent as
        // a tombstone.
        published("just.permission.roleAssignments", "MANAGER@${w(wiki)}" to """["PROFILE,$MEMBER"]""", "WRITER@${w(wiki)}" to null, "READER@${w(wiki)}" to null)

        // the member hands the wiki over and keeps reading it and its articles, which are items below it
        assertThat(setPermissions(wiki, MANAGER to "MANAGER", MEMBER to "READER", profile = MEMBER).status).isEqualTo(200)
        val article = createArticle(w(wiki), "Below")
        published("just.permission.items", a(article) to w(wiki))
        published(
            "just.permission.roleAssignments",
            "MANAGER@${w(wiki)}" to """["PROFILE,$MANAGER"]""", "WRITER@${w(wiki)}" to null, "READER@${w(wiki)}" to """["PROFILE,$MEMBER"]""",
        )
        // Polled because the article read succeeds only once the new READER assignment has taken
        // effect.
        eventually { assertThat(status(HttpMethod.GET, "/api/articles/${a(article)}", client = api(MEMBER))).isEqualTo(200) }
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}", client = api(MEMBER))).isEqualTo(200)
        // READER lets the member read the article but not archive it.
        assertThat(status(HttpMethod.PUT, "/api/articles/${a(article)}/archive", client = api(MEMBER))).isEqualTo(403)
        assertThat(status(HttpMethod.GET, "/api/articles/${a(article)}", client = api(STRANGER))).isEqualTo(403)

        // a deleted wiki takes its article items and its roles along
        ok(HttpMethod.DELETE, "/api/wikis/${w(wiki)}")
        // Deleting the wiki tombstones its own item and its article's, plus all three role keys,
        // and the article then reads as 404.
        published("just.permission.items", w(wiki) to null, a(article) to null)
        published("just.permission.roleAssignments", "MANAGER@${w(wiki)}" to null, "WRITER@${w(wiki)}" to null, "READER@${w(wiki)}" to null)
        assertThat(status(HttpMethod.GET, "/api/articles/${a(article)}")).isEqualTo(404)
    }
}
