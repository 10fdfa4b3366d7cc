package de.braretix.wikiservice

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.model.ProfileId
import java.time.Duration
import java.util.UUID
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.web.client.RestClient

/**
 * Wikis (J17-J22), global config (J25), the internal endpoints (J30, J33, J34) and what reaches the permission service
 * (J44). Path variables carry typed ids ("WIKI_WIKI,<uuid>", "TENANT,<uuid>"), request bodies bare UUIDs for wiki ids
 * and "PROFILE,<n>" for grantee ids; responses write bare UUIDs, map keys the typed form.
 */
class WikiJobsTest : JobTest() {

    @Value("\${spring.embedded.kafka.brokers}")
    private lateinit var brokers: String

    @Value("\${just.version}")
    private lateinit var version: String

    @Autowired
    private lateinit var profileService: ProfileService

    @Autowired
    private lateinit var permissions: PermissionRequestConnector

    private val mapper = ObjectMapper()

    private data class Answer(val status: Int, val json: JsonNode)

    /** The profiles of the tenant reach the service through the persons topic, as in production. */
    @BeforeEach
    fun profilesArrived() {
        if (profilesPublished) return
        KafkaProducer(mapOf<String, Any>(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to brokers), StringSerializer(), StringSerializer()).use { producer ->
            listOf(MANAGER to "Mara Manager", MEMBER to "Mick Member").forEach { (id, name) ->
                val profile = mapOf(
                    "id" to "$id", "email" to "p$id@example.com", "fullName" to name, "firstName" to name.substringBefore(' '),
                    "lastName" to name.substringAfter(' '), "profileHash" to "hash$id", "imageUrl" to "https://images/original/$id.png",
                    "active" to true, "blocked" to false, "deleted" to false,
                )
                producer.send(ProducerRecord("just.persons", "PROFILE,$id", mapper.writeValueAsString(profile))).get()
            }
        }
        eventually { assertThat(listOf(MANAGER, MEMBER).map { profileService.findById(ProfileId(it)) }).doesNotContainNull() }
        profilesPublished = true
    }

    private fun call(method: HttpMethod, uri: String, body: Any? = null, profile: Long = MANAGER, client: RestClient = api(profile)): Answer {
        val request = client.method(method).uri(uri)
        if (body != null) request.contentType(MediaType.APPLICATION_JSON).body(mapper.writeValueAsString(body))
        return request.exchange { _, response ->
            val text = response.bodyTo(String::class.java).orEmpty()
            Answer(response.statusCode.value(), if (text.isBlank()) NullNode.instance else mapper.readTree(text))
        }
    }

    private fun ok(method: HttpMethod, uri: String, body: Any? = null, profile: Long = MANAGER): JsonNode {
        val answer = call(method, uri, body, profile)
        assertThat(answer.status).withFailMessage { "$method $uri: ${answer.status} ${answer.json}" }.isEqualTo(200)
        return answer.json
    }

    private fun status(method: HttpMethod, uri: String, body: Any? = null, profile: Long = MANAGER) = call(method, uri, body, profile).status

    private fun createWiki(title: String = "Wiki ${UUID.randomUUID()}", profile: Long = MANAGER): String =
        ok(HttpMethod.POST, "/api/wikis", mapOf("title" to title, "description" to "About $title"), profile)["id"].asText()

    private fun createArticle(parent: String, title: String = "Article"): String =
        ok(
            HttpMethod.POST, "/api/articles", mapOf(
                "parentId" to parent,
                "title" to title,
                "content" to """{"type":"doc","content":[{"type":"paragraph","content":[{"type":"text","text":"$title"}]}]}""",
                "textContent" to title,
                "isDraft" to false,
            )
        )["id"].asText()

    private fun createChapter(parent: String, title: String): String =
        ok(HttpMethod.POST, "/api/chapters", mapOf("title" to title, "parentId" to parent))["id"].asText()

    private fun setPermissions(wiki: String, vararg grants: Pair<Long, String>, profile: Long = MANAGER): Answer =
        call(
            HttpMethod.PUT, "/api/wikis/${w(wiki)}/permissions",
            grants.map { (grantee, type) -> mapOf("granteeId" to "PROFILE,$grantee", "type" to type) }, profile,
        )

    private fun grants(wiki: String): Map<String, String> =
        ok(HttpMethod.GET, "/api/wikis/${w(wiki)}/permissions").associate { it["grantee"]["id"].asText() to it["type"].asText() }

    /** Every preview the profile sees, sorted as asked, collected page by page. */
    private fun allPreviews(sortKey: String, direction: String, profile: Long = MANAGER): List<JsonNode> {
        val all = mutableListOf<JsonNode>()
        var page = 0
        do {
            val answer = ok(HttpMethod.GET, "/api/wikiPreviews?page=${page++}&pageSize=100&sortKey=$sortKey&sortDirection=$direction", profile = profile)
            all.addAll(answer["content"])
        } while (!answer["last"].asBoolean())
        return all
    }

    private fun roles(vararg roles: String): Set<Role> = roles.map { Role.create(it) }.toSet()

    private fun hasRole(role: String, profile: Long): AuthorizationResult =
        permissions.hasRoles(roles(role), setOf(Role.profileRole(profile))).getValue(Role.create(role))

    /** A file uploaded to drive's temporary storage, as the editor does before it names a cover image. */
    private fun upload(name: String): String =
        mapper.readTree(
            RestClient.create("http://localhost:${standIns.port}").post().uri("/drive/internal/tmp?name=$name")
                .body(ByteArray(16)).retrieve().body(String::class.java)
        )["id"].asText()

    private fun w(id: String) = "WIKI_WIKI,$id"
    private fun c(id: String) = "WIKI_CHAPTER,$id"
    private fun a(id: String) = "WIKI_ARTICLE,$id"

    @Test
    fun `J17 a created wiki makes its creator its manager and subscriber`() {
        val cover = upload("cover.png")
        val created = ok(
            HttpMethod.POST, "/api/wikis", mapOf("title" to "  Team handbook  ", "description" to "How we work", "coverImageDocumentId" to cover), MEMBER
        )
        val wiki = created["id"].asText()
        assertThat(created["title"].asText()).isEqualTo("Team handbook")
        assertThat(created["coverImageDocumentId"].asText()).isEqualTo(cover)
        assertThat(created["tenantId"].asText()).isEqualTo(TENANT.toString())
        assertThat(created["updatedBy"]["fullName"].asText()).isEqualTo("Mick Member")

        val read = ok(HttpMethod.GET, "/api/wikis/${w(wiki)}", profile = MEMBER)
        assertThat(read["isManager"].asBoolean()).isTrue()
        assertThat(read["isWriter"].asBoolean()).isTrue()
        assertThat(read["subscriptionState"].asText()).isEqualTo("FAVORITE_WITH_NOTIFICATIONS")
        val own = ok(HttpMethod.GET, "/api/wikis/${w(wiki)}/permissions", profile = MEMBER)
        assertThat(own.map { it["grantee"]["id"].asText() to it["type"].asText() }).containsExactly("PROFILE,$MEMBER" to "MANAGER")
        assertThat(own[0]["grantee"]["name"].asText()).isEqualTo("Mick Member")

        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}", profile = STRANGER)).isEqualTo(403)
        assertThat(status(HttpMethod.POST, "/api/wikis", mapOf("title" to "Foreign", "description" to "d"), STRANGER)).isEqualTo(403)
        assertThat(status(HttpMethod.POST, "/api/wikis", mapOf("title" to "  ", "description" to "d"), MEMBER)).isEqualTo(400)
        assertThat(status(HttpMethod.POST, "/api/wikis", mapOf("title" to "T", "description" to "d", "coverImageDocumentId" to upload("notes.txt")), MEMBER))
            .isEqualTo(400)
    }

    @Test
    fun `J18 a wiki is read, updated and deleted by its managers only`() {
        val wiki = createWiki("Before")
        val read = ok(HttpMethod.GET, "/api/wikis/${w(wiki)}")
        assertThat(read["id"].asText()).isEqualTo(wiki)
        assertThat(read["description"].asText()).isEqualTo("About Before")

        val updated = ok(HttpMethod.PUT, "/api/wikis/${w(wiki)}", mapOf("title" to "  After ", "description" to "Changed"))
        assertThat(updated["title"].asText()).isEqualTo("After")
        assertThat(ok(HttpMethod.GET, "/api/wikis/${w(wiki)}")["description"].asText()).isEqualTo("Changed")
        assertThat(status(HttpMethod.PUT, "/api/wikis/${w(wiki)}", mapOf("title" to "After", "description" to " "))).isEqualTo(400)
        val cover = upload("cover.jpg")
        val withCover = mapOf("title" to "After", "description" to "Changed", "coverImageDocumentId" to cover)
        assertThat(ok(HttpMethod.PUT, "/api/wikis/${w(wiki)}", withCover)["coverImageDocumentId"].asText()).isEqualTo(cover)
        assertThat(status(HttpMethod.PUT, "/api/wikis/${w(wiki)}", withCover + ("coverImageDocumentId" to upload("notes.txt")))).isEqualTo(400)
        assertThat(ok(HttpMethod.GET, "/api/wikis/${w(wiki)}")["coverImageDocumentId"].asText()).isEqualTo(cover)
        // leaving the cover out removes it
        assertThat(ok(HttpMethod.PUT, "/api/wikis/${w(wiki)}", mapOf("title" to "After", "description" to "Changed"))["coverImageDocumentId"].isNull)
            .isTrue()
        // the member holds no permission on the wiki
        assertThat(status(HttpMethod.PUT, "/api/wikis/${w(wiki)}", mapOf("title" to "Hijacked", "description" to "x"), MEMBER)).isEqualTo(403)
        assertThat(status(HttpMethod.DELETE, "/api/wikis/${w(wiki)}", profile = MEMBER)).isEqualTo(403)
        assertThat(ok(HttpMethod.GET, "/api/wikis/${w(wiki)}")["title"].asText()).isEqualTo("After")

        assertThat(ok(HttpMethod.DELETE, "/api/wikis/${w(wiki)}")["title"].asText()).isEqualTo("After")
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}")).isEqualTo(404)
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(UUID.randomUUID().toString())}")).isEqualTo(404)
    }

    @Test
    fun `J19 wiki previews are sorted and paged, and members see only the wikis granted to them`() {
        val marker = "pv${UUID.randomUUID().toString().take(8)}"
        val b = createWiki("$marker B")
        val a = createWiki("$marker A")
        val c = createWiki("$marker C")
        ok(HttpMethod.PUT, "/api/subscriptions", mapOf("itemId" to w(c), "subscriptionState" to "NONE"))
        fun List<JsonNode>.mine() = map { it["id"].asText() }.filter { it in setOf(a, b, c) }

        val byTitle = allPreviews("TITLE", "ASCENDING")
        assertThat(byTitle.mine()).containsExactly(a, b, c)
        assertThat(allPreviews("TITLE", "DESCENDING").mine()).containsExactly(c, b, a)
        assertThat(allPreviews("UPDATED", "ASCENDING").mine()).containsExactly(b, a, c)
        assertThat(allPreviews("SUBSCRIBED", "ASCENDING").mine().first()).isEqualTo(c)
        assertThat(allPreviews("SUBSCRIBED", "DESCENDING").mine().last()).isEqualTo(c)
        assertThat(byTitle.filter { it["id"].asText() in setOf(a, c) }.map { it["subscriptionState"].asText() })
            .containsExactly("FAVORITE", "NONE")

        val second = ok(HttpMethod.GET, "/api/wikiPreviews?page=1&pageSize=2&sortKey=TITLE&sortDirection=ASCENDING")
        assertThat(second["number"].asInt()).isEqualTo(1)
        assertThat(second["size"].asInt()).isEqualTo(2)
        assertThat(second["first"].asBoolean()).isFalse()
        assertThat(second["totalElements"].asInt()).isEqualTo(byTitle.size)
        assertThat(second["content"].map { it["id"].asText() }).isEqualTo(byTitle.drop(2).take(2).map { it["id"].asText() })
        assertThat(ok(HttpMethod.GET, "/api/wikiPreviews?pageSize=1000")["size"].asInt()).isEqualTo(100)

        assertThat(allPreviews("TITLE", "ASCENDING", MEMBER).mine()).isEmpty()
        assertThat(setPermissions(b, MANAGER to "MANAGER", MEMBER to "READER").status).isEqualTo(200)
        assertThat(allPreviews("TITLE", "ASCENDING", MEMBER).mine()).containsExactly(b)
        assertThat(allPreviews("TITLE", "ASCENDING", STRANGER).mine()).isEmpty()
    }

    @Test
    fun `J20 move targets are the wikis one may write to, filtered by title`() {
        val marker = "mv${UUID.randomUUID().toString().take(8)}"
        val alpha = createWiki("$marker Alpha")
        val beta = createWiki("$marker Beta")
        val gamma = createWiki("$marker Gamma")
        setPermissions(alpha, MANAGER to "MANAGER", MEMBER to "WRITER")
        setPermissions(beta, MANAGER to "MANAGER", MEMBER to "READER")
        fun targets(query: String, profile: Long) =
            ok(HttpMethod.GET, "/api/wikiMoveTargets?queryString=$query", profile = profile).map { it["id"].asText() to it["title"].asText() }

        // the tenant manager may move into every wiki of the tenant
        assertThat(targets(marker, MANAGER)).containsExactly(alpha to "$marker Alpha", beta to "$marker Beta", gamma to "$marker Gamma")
        assertThat(targets("${marker.uppercase()} bE", MANAGER)).containsExactly(beta to "$marker Beta")
        assertThat(targets(marker, MEMBER)).containsExactly(alpha to "$marker Alpha")
        assertThat(targets(marker, STRANGER)).isEmpty()
    }

    @Test
    fun `J21 the permissions set on a wiki decide who may read, write and manage it`() {
        val wiki = createWiki()
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}", profile = MEMBER)).isEqualTo(403)

        val set = setPermissions(wiki, MANAGER to "MANAGER", MEMBER to "READER")
        assertThat(set.status).isEqualTo(200)
        assertThat(set.json.map { it["grantee"]["id"].asText() to it["type"].asText() })
            .containsExactlyInAnyOrder("PROFILE,$MANAGER" to "MANAGER", "PROFILE,$MEMBER" to "READER")
        assertThat(grants(wiki)).isEqualTo(mapOf("PROFILE,$MANAGER" to "MANAGER", "PROFILE,$MEMBER" to "READER"))

        val asReader = ok(HttpMethod.GET, "/api/wikis/${w(wiki)}", profile = MEMBER)
        assertThat(asReader["isManager"].asBoolean()).isFalse()
        assertThat(asReader["isWriter"].asBoolean()).isFalse()
        assertThat(status(HttpMethod.PUT, "/api/wikis/${w(wiki)}", mapOf("title" to "T", "description" to "D"), MEMBER)).isEqualTo(403)
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}/permissions", profile = MEMBER)).isEqualTo(403)
        assertThat(setPermissions(wiki, MEMBER to "MANAGER", profile = MEMBER).status).isEqualTo(403)
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}", profile = STRANGER)).isEqualTo(403)

        // a wiki keeps a manager, and only profiles of its tenant may be granted anything
        assertThat(setPermissions(wiki, MEMBER to "WRITER").status).isEqualTo(400)
        assertThat(setPermissions(wiki, MANAGER to "MANAGER", STRANGER to "READER").status).isEqualTo(403)
        assertThat(grants(wiki)).isEqualTo(mapOf("PROFILE,$MANAGER" to "MANAGER", "PROFILE,$MEMBER" to "READER"))

        setPermissions(wiki, MANAGER to "MANAGER", MEMBER to "WRITER")
        assertThat(ok(HttpMethod.PUT, "/api/wikis/${w(wiki)}", mapOf("title" to "By writer", "description" to "D"), MEMBER)["isWriter"].asBoolean())
            .isTrue()

        setPermissions(wiki, MANAGER to "MANAGER")
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}", profile = MEMBER)).isEqualTo(403)
    }

    @Test
    fun `J22 a wiki's content count covers its chapters and articles, archived apart, deleted ones left out`() {
        val wiki = createWiki()
        val top = createChapter(w(wiki), "Top")
        createChapter(c(top), "Inner")
        val gone = createChapter(w(wiki), "Gone")
        createArticle(c(gone), "In gone")
        createArticle(w(wiki), "Loose")
        createArticle(c(top), "In top")
        ok(HttpMethod.PUT, "/api/articles/${a(createArticle(c(top), "Old"))}/archive")
        ok(HttpMethod.DELETE, "/api/chapters/${c(gone)}")

        val count = ok(HttpMethod.GET, "/api/wikis/${w(wiki)}/contentCount")
        assertThat(listOf(count["chapterCount"].asLong(), count["articleCount"].asLong(), count["archivedArticleCount"].asLong()))
            .containsExactly(2L, 2L, 1L)
        val empty = ok(HttpMethod.GET, "/api/wikis/${w(createWiki())}/contentCount")
        assertThat(listOf(empty["chapterCount"].asLong(), empty["articleCount"].asLong(), empty["archivedArticleCount"].asLong()))
            .containsExactly(0L, 0L, 0L)
        assertThat(status(HttpMethod.GET, "/api/wikis/${w(wiki)}/contentCount", profile = MEMBER)).isEqualTo(403)
    }

    @Test
    fun `J25 the global config tells who may create wikis and keeps each user's overview preferences`() {
        val member = ok(HttpMethod.GET, "/api/globalConfig", profile = MEMBER)
        assertThat(member["mayCreateWiki"].asBoolean()).isTrue()
        assertThat(member["wikiApprovalProcessEnabled"].asBoolean()).isTrue()
        assertThat(ok(HttpMethod.GET, "/api/globalConfig", profile = STRANGER)["mayCreateWiki"].asBoolean()).isFalse()

        for (preference in listOf(
            mapOf("key" to "TITLE", "direction" to "DESCENDING", "display" to "TABLE"),
            mapOf("key" to "UPDATED", "direction" to "ASCENDING", "display" to "GRID"),
        )) {
            val saved = ok(HttpMethod.PUT, "/api/overviewConfig", preference, MEMBER)
            assertThat(mapper.convertValue(saved, Map::class.java)).isEqualTo(preference)
            assertThat(mapper.convertValue(ok(HttpMethod.GET, "/api/globalConfig", profile = MEMBER)["wikiOverviewConfig"], Map::class.java))
                .isEqualTo(preference)
        }
    }

    @Test
    fun `J30 the service reports its version`() {
        val answer = internal().get().uri("/internal/version").retrieve().body(String::class.java)
        assertThat(answer).isNotBlank().isEqualTo(version)
    }

    @Test
    fun `J33 wiki titles are given for the ids of existing wikis only`() {
        val kept = createWiki("Kept wiki")
        val deleted = createWiki("Deleted wiki")
        ok(HttpMethod.DELETE, "/api/wikis/${w(deleted)}")

        val names = call(HttpMethod.POST, "/internal/wikiNamesByIds", listOf(kept, deleted, UUID.randomUUID().toString()), client = internal())
        assertThat(names.status).isEqualTo(200)
        assertThat(mapper.convertValue(names.json, Map::class.java)).isEqualTo(mapOf(w(kept) to "Kept wiki"))
    }

    @Test
    fun `J34 the tenant setting decides which wiki permission reads version history`() {
        val other = "TENANT,${UUID.randomUUID()}"
        val uri = "/internal/permissions/article_version_history"
        fun setting(tenant: String) = call(HttpMethod.GET, "$uri/$tenant", client = internal()).json.asText()
        assertThat(setting(other)).isEqualTo("READER")
        assertThat(call(HttpMethod.POST, "$uri/$other/MANAGER", client = internal()).status).isEqualTo(200)
        assertThat(setting(other)).isEqualTo("MANAGER")
        assertThat(call(HttpMethod.POST, "$uri/$other/OWNER", client = internal()).status).isEqualTo(400)
        assertThat(setting(other)).isEqualTo("MANAGER")

        val wiki = createWiki()
        val article = createArticle(w(wiki), "Versioned")
        setPermissions(wiki, MANAGER to "MANAGER", MEMBER to "READER")
        val history = "/api/articles/${a(article)}/versionHistory"
        try {
            call(HttpMethod.POST, "$uri/TENANT,$TENANT/READER", client = internal())
            assertThat(status(HttpMethod.GET, history, profile = MEMBER)).isEqualTo(200)
            assertThat(call(HttpMethod.POST, "$uri/TENANT,$TENANT/WRITER", client = internal()).status).isEqualTo(200)
            assertThat(status(HttpMethod.GET, history, profile = MEMBER)).isEqualTo(403)
            assertThat(status(HttpMethod.GET, history)).isEqualTo(200)
        } finally {
            call(HttpMethod.POST, "$uri/TENANT,$TENANT/READER", client = internal())
        }
    }

    @Test
    fun `J44 the permission service decides from the config, items and roles the wiki published`() {
        KafkaConsumer(
            mapOf<String, Any>(
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to brokers,
                ConsumerConfig.GROUP_ID_CONFIG to "twiki-${UUID.randomUUID()}",
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest",
            ),
            StringDeserializer(), StringDeserializer(),
        ).use { consumer ->
            consumer.subscribe(listOf("just.permission.config"))
            val published = mutableMapOf<String, String?>()
            eventually {
                consumer.poll(Duration.ofMillis(500)).forEach { published[it.key()] = it.value() }
                assertThat(published).containsKey("WIKI_WIKI")
            }
            val expected = javaClass.getResource("/wiki-permission-config.json")!!.readText()
            assertThat(mapper.readTree(published["WIKI_WIKI"])).isEqualTo(mapper.readTree(expected))
        }

        val wiki = createWiki(profile = MEMBER)
        assertThat(permissions.hasRoles(roles("READ@${w(wiki)}", "WRITE@${w(wiki)}", "MANAGE@${w(wiki)}"), setOf(Role.profileRole(MEMBER))).values)
            .containsOnly(AuthorizationResult.OK)
        assertThat(hasRole("READ@${w(wiki)}", STRANGER)).isEqualTo(AuthorizationResult.FORBIDDEN)
        assertThat(hasRole("READ@${w(UUID.randomUUID().toString())}", MEMBER)).isEqualTo(AuthorizationResult.NOT_FOUND)

        // the member hands the wiki over and keeps reading it
        assertThat(setPermissions(wiki, MANAGER to "MANAGER", MEMBER to "READER", profile = MEMBER).status).isEqualTo(200)
        assertThat(hasRole("READ@${w(wiki)}", MEMBER)).isEqualTo(AuthorizationResult.OK)
        assertThat(hasRole("WRITE@${w(wiki)}", MEMBER)).isEqualTo(AuthorizationResult.FORBIDDEN)
        assertThat(hasRole("MANAGE@${w(wiki)}", MEMBER)).isEqualTo(AuthorizationResult.FORBIDDEN)

        // articles are items below their wiki
        val article = createArticle(w(wiki), "Below")
        assertThat(hasRole("READ@${a(article)}", MEMBER)).isEqualTo(AuthorizationResult.OK)
        assertThat(hasRole("WRITE@${a(article)}", MEMBER)).isEqualTo(AuthorizationResult.FORBIDDEN)
        assertThat(hasRole("READ@${a(article)}", STRANGER)).isEqualTo(AuthorizationResult.FORBIDDEN)

        ok(HttpMethod.DELETE, "/api/wikis/${w(wiki)}")
        assertThat(hasRole("READ@${w(wiki)}", MANAGER)).isEqualTo(AuthorizationResult.NOT_FOUND)
    }

    companion object {
        @Volatile
        private var profilesPublished = false

        /** Retries [block] until it passes, for at most 20 seconds. */
        fun eventually(block: () -> Unit) {
            val deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos()
            while (true) {
                try {
                    return block()
                } catch (e: AssertionError) {
                    if (System.nanoTime() > deadline) throw e
                    Thread.sleep(200)
                }
            }
        }
    }
}
