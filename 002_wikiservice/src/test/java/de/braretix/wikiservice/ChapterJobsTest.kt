/*
 * Drives chapters, the wiki's table of contents and subscriptions through the REST API, mostly as
 * the default manager client, with the member and stranger clients used to check refusals. Each
 * test builds its own wiki through createWiki, which waits until the new wiki is readable, so no
 * wiki is shared between tests. Chapters and articles are then nested under it with createChapter
 * and createArticle. Refusals are checked through the status of call, while successful answers
 * come from ok. tocIdsAndLevels reduces a table of contents to ordered id and level pairs, so
 * whole trees can be compared in one assertion.
 */
package de.braretix.wikiservice

import com.fasterxml.jackson.databind.JsonNode
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod

/**
 * Chapters, the table of contents and subscriptions, through the REST API. Path variables carry typed ids
 * ("WIKI_CHAPTER,<uuid>"), as do the parent and item ids in request bodies; responses write bare UUIDs.
 */
class ChapterJobsTest : JobTest() {

    private fun createWiki(): String {
        // The returned id is a bare UUID string, which the tests compare with the bare ids in
        // later answers.
        val wiki = ok(HttpMethod.POST, "/api/wikis", mapOf("title" to "Wiki ${UUID.randomUUID()}", "description" to "chapters"))["id"].asText()
        // the creator's role reaches the permission service through Kafka
        eventually { assertThat(call(HttpMethod.GET, "/api/wikis/${w(wiki)}").status).isEqualTo(200) }
        return wiki
    }

    /**
     * Keeps the order of the items list. Children of the wiki have level 0, and each nesting step
     * adds one.
     */
    private fun tocIdsAndLevels(toc: JsonNode): List<Pair<String, Int>> =
        toc["items"].map { it["id"].asText() to it["level"].asInt() }

    @Test
    fun `a chapter is created, read, renamed and deleted`() {
        val wiki = createWiki()

        // The title is trimmed and inner runs of spaces collapse: "  First   steps " becomes
        // "First steps".
        val created = ok(HttpMethod.POST, "/api/chapters", mapOf("title" to "  First   steps ", "parentId" to w(wiki)))
        val chapter = created["id"].asText()
        assertThat(created["title"].asText()).isEqualTo("First steps")
        assertThat(created["wikiId"].asText()).isEqualTo(wiki)
        assertThat(created["parentId"].asText()).isEqualTo(wiki)

        val child = createChapter(c(chapter), "Inner")
        val read = ok(HttpMethod.GET, "/api/chapters/${c(chapter)}")
        assertThat(read["title"].asText()).isEqualTo("First steps")
        // content.items lists direct children only, so the new inner chapter is the single entry.
        assertThat(read["content"]["items"].map { it["id"].asText() }).containsExactly(child)
        assertThat(read["userInfo"]["isManager"].asBoolean()).isTrue()

        // An update always sends the parent too. Here it is unchanged, so only the title changes.
        val renamed = ok(HttpMethod.PUT, "/api/chapters/${c(chapter)}", mapOf("title" to "Next steps", "parentId" to w(wiki)))
        assertThat(renamed["title"].asText()).isEqualTo("Next steps")
        assertThat(ok(HttpMethod.GET, "/api/chapters/${c(chapter)}")["title"].asText()).isEqualTo("Next steps")

        // moving the inner chapter up to the wiki
        ok(HttpMethod.PUT, "/api/chapters/${c(child)}", mapOf("title" to "Inner", "parentId" to w(wiki)))
        assertThat(ok(HttpMethod.GET, "/api/chapters/${c(child)}")["parentId"].asText()).isEqualTo(wiki)
        // After the move the former parent has no children left.
        assertThat(ok(HttpMethod.GET, "/api/chapters/${c(chapter)}")["content"]["items"]).isEmpty()

        val deleted = ok(HttpMethod.DELETE, "/api/chapters/${c(chapter)}")
        assertThat(deleted["title"].asText()).isEqualTo("Next steps")
        assertThat(call(HttpMethod.GET, "/api/chapters/${c(chapter)}").status).isEqualTo(404)
        // The inner chapter had already been moved out before the delete, so it survives with its
        // title.
        assertThat(ok(HttpMethod.GET, "/api/chapters/${c(child)}")["title"].asText()).isEqualTo("Inner")
    }

    @Test
    fun `nesting deeper than maxChapterNestingDepth, unknown parents, blank titles, circular moves and foreign writers are refused`() {
        val wiki = createWiki()
        // five levels are allowed (default service.maxChapterNestingDepth = 5)
        val levels = mutableListOf<String>()
        // Each chapter nests under the one before: levels[0] sits at level 1 under the wiki and
        // levels[4] at level 5.
        repeat(5) { levels += createChapter(if (levels.isEmpty()) w(wiki) else c(levels.last()), "Level ${it + 1}") }

        val tooDeep = call(HttpMethod.POST, "/api/chapters", mapOf("title" to "Level 6", "parentId" to c(levels.last())))
        assertThat(tooDeep.status).isEqualTo(400)
        // The refused create leaves no partial sixth chapter behind.
        assertThat(ok(HttpMethod.GET, "/api/chapters/${c(levels.last())}")["content"]["items"]).isEmpty()

        // a chapter with one child moved below level 4 would reach level 6
        val subtree = createChapter(w(wiki), "Subtree")
        createChapter(c(subtree), "Subtree child")
        // levels[3] is at level 4, so the subtree would land at 5 and its child at 6.
        val moveTooDeep = call(HttpMethod.PUT, "/api/chapters/${c(subtree)}", mapOf("title" to "Subtree", "parentId" to c(levels[3])))
        assertThat(moveTooDeep.status).isEqualTo(400)
        // one level higher it fits
        ok(HttpMethod.PUT, "/api/chapters/${c(subtree)}", mapOf("title" to "Subtree", "parentId" to c(levels[2])))

        // Moving a chapter under its own child would make a cycle, so the move is refused and the
        // parent stays the wiki.
        val intoOwnChild = call(HttpMethod.PUT, "/api/chapters/${c(levels[0])}", mapOf("title" to "Level 1", "parentId" to c(levels[1])))
        assertThat(intoOwnChild.status).isEqualTo(400)
        assertThat(ok(HttpMethod.GET, "/api/chapters/${c(levels[0])}")["parentId"].asText()).isEqualTo(wiki)

        assertThat(call(HttpMethod.POST, "/api/chapters", mapOf("title" to "   ", "parentId" to w(wiki))).status).isEqualTo(400)
        // A parent id that names no chapter answers 404, not 400.
        assertThat(status(HttpMethod.POST, "/api/chapters", mapOf("title" to "Orphan", "parentId" to c(UUID.randomUUID().toString())))).isEqualTo(404)
        assertThat(call(HttpMethod.PUT, "/api/chapters/${c(subtree)}", mapOf("title" to " ", "parentId" to c(levels[2]))).status)
            .isEqualTo(400)

        // the member holds no permission on the wiki, the stranger is not in the tenant
        assertThat(call(HttpMethod.POST, "/api/chapters", mapOf("title" to "Intruder", "parentId" to w(wiki)), client = api(MEMBER)).status)
            .isEqualTo(403)
        assertThat(call(HttpMethod.DELETE, "/api/chapters/${c(subtree)}", client = api(MEMBER)).status).isEqualTo(403)
        assertThat(call(HttpMethod.GET, "/api/chapters/${c(subtree)}", client = api(STRANGER)).status).isEqualTo(403)
        // The refused delete left the subtree in place.
        assertThat(ok(HttpMethod.GET, "/api/chapters/${c(subtree)}")["title"].asText()).isEqualTo("Subtree")
    }

    @Test
    fun `a chapter's content count covers descendant chapters and articles, archived apart, deleted ones left out`() {
        val wiki = createWiki()
        val top = createChapter(w(wiki), "Top")
        val middle = createChapter(c(top), "Middle")
        val bottom = createChapter(c(middle), "Bottom")
        val gone = createChapter(c(top), "Gone")
        createArticle(c(gone), "In gone")
        createArticle(c(top), "In top")
        createArticle(c(bottom), "In bottom")
        val archived = createArticle(c(middle), "Archived")
        createArticle(w(wiki), "Beside")
        ok(HttpMethod.PUT, "/api/articles/${a(archived)}/archive")
        // Deleting "Gone" also takes its article out of the counts, which the asserts below show.
        ok(HttpMethod.DELETE, "/api/chapters/${c(gone)}")

        val count = ok(HttpMethod.GET, "/api/chapters/${c(top)}/contentCount")
        // The chapter count is 2 (Middle and Bottom), since Gone is deleted. The article count is
        // 2 (In top, In bottom): Archived is counted apart, and Beside sits outside Top.
        assertThat(count["chapterCount"].asLong()).isEqualTo(2)
        assertThat(count["articleCount"].asLong()).isEqualTo(2)
        assertThat(count["archivedArticleCount"].asLong()).isEqualTo(1)

        val leaf = ok(HttpMethod.GET, "/api/chapters/${c(bottom)}/contentCount")
        // A leaf chapter counts only its own article.
        assertThat(listOf(leaf["chapterCount"].asLong(), leaf["articleCount"].asLong(), leaf["archivedArticleCount"].asLong()))
            .containsExactly(0L, 1L, 0L)

        assertThat(call(HttpMethod.GET, "/api/chapters/${c(top)}/contentCount", client = api(STRANGER)).status).isEqualTo(403)
    }

    @Test
    fun `the table of contents lists chapters and articles in order, and a reorganization moves and reorders them`() {
        val wiki = createWiki()
        val first = createChapter(w(wiki), "First")
        val second = createChapter(w(wiki), "Second")
        val loose = createArticle(w(wiki), "Loose")
        val inner = createArticle(c(first), "Inner")

        val toc = ok(HttpMethod.GET, "/api/wikis/${w(wiki)}/tableOfContents")
        assertThat(toc["wikiId"].asText()).isEqualTo(wiki)
        assertThat(toc["mayEdit"].asBoolean()).isTrue()
        assertThat(toc["maxChapterDepth"].asInt()).isEqualTo(5)
        // Each chapter is followed by its children: Inner at level 1 comes right after First.
        assertThat(tocIdsAndLevels(toc)).containsExactly(first to 0, inner to 1, second to 0, loose to 0)
        assertThat(toc["items"][1]["title"].asText()).isEqualTo("Inner")
        assertThat(toc["items"][1]["parentId"].asText()).isEqualTo(first)

        // Only the moved items are sent, each with its new parent; Second listed first also comes
        // first in the result.
        val updated = ok(
            HttpMethod.POST, "/api/wikis/${w(wiki)}/tableOfContents", listOf(
                mapOf("id" to c(second), "parentId" to w(wiki)),
                mapOf("id" to a(loose), "parentId" to c(second)),
            )
        )
        // Loose moves under Second, and the wiki's order now puts Second ahead of First.
        assertThat(tocIdsAndLevels(updated)).containsExactly(second to 0, loose to 1, first to 0, inner to 1)
        assertThat(tocIdsAndLevels(ok(HttpMethod.GET, "/api/wikis/${w(wiki)}/tableOfContents")))
            .containsExactly(second to 0, loose to 1, first to 0, inner to 1)
        // The move shows up in the chapter's own content too, not just in the table of contents.
        assertThat(ok(HttpMethod.GET, "/api/chapters/${c(second)}")["content"]["items"].map { it["id"].asText() })
            .containsExactly(loose)
    }

    @Test
    fun `a reorganization that nests too deep or comes from a reader without write permission changes nothing`() {
        val wiki = createWiki()
        val levels = mutableListOf<String>()
        repeat(5) { levels += createChapter(if (levels.isEmpty()) w(wiki) else c(levels.last()), "Level ${it + 1}") }
        val extra = createChapter(w(wiki), "Extra")
        // This snapshot is compared at the end to prove that neither refused request changed
        // anything.
        val before = tocIdsAndLevels(ok(HttpMethod.GET, "/api/wikis/${w(wiki)}/tableOfContents"))

        // Placing Extra under the level 5 chapter would put it at level 6.
        val tooDeep = call(HttpMethod.POST, "/api/wikis/${w(wiki)}/tableOfContents", listOf(mapOf("id" to c(extra), "parentId" to c(levels.last()))))
        assertThat(tooDeep.status).isEqualTo(500)
        // createWiki sets no permissions, so the member holds no role in this wiki.
        val byMember = call(
            HttpMethod.POST, "/api/wikis/${w(wiki)}/tableOfContents", listOf(mapOf("id" to c(extra), "parentId" to c(levels[0]))), client = api(MEMBER)
        )
        assertThat(byMember.status).isEqualTo(403)
        assertThat(call(HttpMethod.GET, "/api/wikis/${w(wiki)}/tableOfContents", client = api(STRANGER)).status).isEqualTo(403)

        // Both refused reorganizations left the tree exactly as before.
        assertThat(tocIdsAndLevels(ok(HttpMethod.GET, "/api/wikis/${w(wiki)}/tableOfContents"))).isEqualTo(before)
    }

    @Test
    fun `subscribed chapters and articles are listed with their ancestors until unsubscribed`() {
        val wiki = createWiki()
        val chapter = createChapter(w(wiki), "Followed chapter")
        val article = createArticle(c(chapter), "Followed article")

        // The request names the item by its typed id, and the answer echoes it back as a bare
        // UUID.
        val subscribed = ok(HttpMethod.PUT, "/api/subscriptions", mapOf("itemId" to c(chapter), "subscriptionState" to "FAVORITE"))
        assertThat(subscribed["itemId"].asText()).isEqualTo(chapter)
        assertThat(subscribed["isSubscribed"].asBoolean()).isTrue()
        ok(HttpMethod.PUT, "/api/subscriptions", mapOf("itemId" to a(article), "subscriptionState" to "FAVORITE_WITH_NOTIFICATIONS"))
        assertThat(ok(HttpMethod.GET, "/api/chapters/${c(chapter)}")["subscriptionState"].asText()).isEqualTo("FAVORITE")

        // pageSize=100 is meant to keep every subscription of this test on one page; items are
        // keyed by id for lookup.
        val items = ok(HttpMethod.GET, "/api/subscribedItems?pageSize=100")["content"].associateBy { it["id"].asText() }
        // the creator follows the wiki since its creation
        assertThat(items.keys).contains(wiki, chapter, article)
        assertThat(items.getValue(chapter)["subscriptionState"].asText()).isEqualTo("FAVORITE")
        // Ancestors run from the wiki downward, so the article's list holds the wiki, then the
        // chapter.
        assertThat(items.getValue(chapter)["ancestors"].map { it["id"].asText() }).containsExactly(wiki)
        assertThat(items.getValue(article)["subscriptionState"].asText()).isEqualTo("FAVORITE_WITH_NOTIFICATIONS")
        assertThat(items.getValue(article)["title"].asText()).isEqualTo("Followed article")
        assertThat(items.getValue(article)["ancestors"].map { it["id"].asText() }).containsExactly(wiki, chapter)

        // The state NONE ends a subscription. The article's own subscription stays, as the next
        // check shows.
        val unsubscribed = ok(HttpMethod.PUT, "/api/subscriptions", mapOf("itemId" to c(chapter), "subscriptionState" to "NONE"))
        assertThat(unsubscribed["isSubscribed"].asBoolean()).isFalse()
        val after = ok(HttpMethod.GET, "/api/subscribedItems?pageSize=100")["content"].map { it["id"].asText() }
        assertThat(after).contains(wiki, article).doesNotContain(chapter)

        // a profile outside the tenant may not follow the wiki's content
        assertThat(call(HttpMethod.PUT, "/api/subscriptions", mapOf("itemId" to c(chapter), "subscriptionState" to "FAVORITE"), client = api(STRANGER)).status)
            .isEqualTo(403)
    }
}
