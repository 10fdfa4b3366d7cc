/*
 * Drives the people jobs end to end: each test sends records through feed (profiles, groups,
 * memberships, tenant deletions), then polls the wiki's REST API inside eventually until the job's
 * effect shows up in grants, approvers or 404s. The purge of old deletions is run directly through
 * DeletionService and checked with row counts over JdbcTemplate. The checksum tests set what the
 * people endpoint on the standIns server answers and compare it with the checksum of
 * UserGroupMemberService. One of them builds its own indicator on a MovableClock, so minutes pass
 * without waiting. All tests share one OWNER, made a member of TENANT through the MEMBERS group by
 * the BeforeEach hook before the first test.
 */
package de.braretix.wikiservice

import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.business.PeopleService
import de.braretix.wikiservice.business.UserGroupMemberService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.model.ClusterPosition
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.monitoring.UserGroupMembershipChecksumHealthIndicator
import de.braretix.wikiservice.persistence.UserGroupMemberRepository
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.health.contributor.Status
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.web.client.RestClient

/** The ProseMirror content of the articles that the people and approval tests write. */
internal const val PM_CONTENT = """{"type":"doc","content":[{"type":"paragraph","content":[{"type":"text","text":"Text"}]}]}"""

/**
 * The people jobs: profiles, tenant deletions, user groups and memberships read from Kafka, the purge of old
 * deletions and the membership checksum health check.
 */
class PeopleJobsTest : JobTest() {

    @Autowired
    private lateinit var wikiService: WikiService

    @Autowired
    private lateinit var deletionService: DeletionService

    @Autowired
    private lateinit var jdbc: JdbcTemplate

    @Autowired
    private lateinit var userGroupMemberRepository: UserGroupMemberRepository

    @Autowired
    private lateinit var userGroupMemberService: UserGroupMemberService

    @Autowired
    private lateinit var peopleService: PeopleService

    @Autowired
    private lateinit var membershipChecksum: UserGroupMembershipChecksumHealthIndicator

    @BeforeEach
    fun owner() {
        // The hook runs before every test, but the membership is sent only once; the flag sits in
        // the companion object, so it is shared by every test instance, and Volatile makes its
        // write visible to other threads.
        if (ownerSent) return
        feed.tenantMember(MEMBERS, TENANT, OWNER, "Olga", "Owner")
        ownerSent = true
    }

    @Test
    fun `profile updates are stored, tombstones skipped, and a deleted profile loses its permissions`() {
        // A fresh profile id per test keeps this profile's grants and memberships apart from those
        // of the other tests.
        val pia = freshProfileId()
        feed.profile(pia, "Pia", "Alt")
        // Membership in MEMBERS puts Pia into TENANT, which a profile needs before it may be
        // granted anything on the wiki.
        feed.membership(MEMBERS, pia)
        val wiki = ownerWiki()

        // Retried because the profile and membership arrive asynchronously, and granting Pia only
        // succeeds once the wiki has read both.
        eventually { setPermissions(wiki, "PROFILE,$pia" to "READER") }
        // a tombstone polled together with the update is skipped alone
        feed.profile(pia, "Pia", "Neu", tombstoneFirst = true)
        eventually { assertThat(grantees(wiki)).containsEntry("PROFILE,$pia", "Pia Neu") }

        // A deleted profile drops her grant, so only the owner's MANAGER entry, resent by
        // setPermissions, is left.
        feed.profile(pia, "Pia", "Neu", deleted = true)
        eventually { assertThat(grantees(wiki)).containsOnlyKeys("PROFILE,$OWNER") }
    }

    @Test
    fun `user groups are stored and a deleted group loses its permissions`() {
        val group = UUID.randomUUID()
        feed.group(group, TENANT, "Redaktion")
        val wiki = ownerWiki()

        eventually { setPermissions(wiki, "USER_GROUP,$group" to "WRITER") }
        // A second record for the same group id renames it, and the permission list shows the name
        // from the latest record.
        feed.group(group, TENANT, "Redaktion Nord")
        eventually { assertThat(grantees(wiki)).containsEntry("USER_GROUP,$group", "Redaktion Nord") }

        // Deleting the group removes its WRITER grant, leaving only the owner's entry.
        feed.deleteGroup(group)
        eventually { assertThat(grantees(wiki)).containsOnlyKeys("PROFILE,$OWNER") }
    }

    @Test
    fun `memberships are stored and removed - a manager group's members become approvers`() {
        val group = UUID.randomUUID()
        val mona = freshProfileId()
        feed.group(group, TENANT, "Leitung")
        feed.profile(mona, "Mona", "Mitglied")
        val wiki = ownerWiki()
        eventually { setPermissions(wiki, "USER_GROUP,$group" to "MANAGER") }
        // With approval enabled and writersMayApprove false, approvers come from the managers:
        // OWNER directly and, for now, the member-less manager group.
        ok(HttpMethod.PUT, "/api/wikis/WIKI_WIKI,$wiki/approvalProcessSettings", mapOf("approvalProcessEnabled" to true, "writersMayApprove" to false), api(OWNER))
        // Not polled, because the settings PUT has already returned and OWNER's own grant is
        // stored.
        assertThat(approvers(wiki)).containsExactly(OWNER)

        // Mona is an approver only through her membership in the group that holds MANAGER.
        feed.membership(group, mona)
        eventually { assertThat(approvers(wiki)).containsExactlyInAnyOrder(OWNER, mona) }

        // A membership record with member = false removes her again, and the approver list shrinks
        // back to OWNER.
        feed.membership(group, mona, member = false)
        eventually { assertThat(approvers(wiki)).containsExactly(OWNER) }
    }

    @Test
    fun `a tenant's tombstone deletes its wikis and only its wikis`() {
        // A separate tenant ensures that the deletion below can only reach wikis outside TENANT.
        val (otherTenant, otherOwner) = otherTenantWithMember()
        val otherWiki = eventually { createWiki(api(otherOwner, otherTenant)) }
        val article = createArticle("WIKI_WIKI,$otherWiki", client = api(otherOwner, otherTenant))
        val ownWiki = ownerWiki()

        // A tenant deletion stamped with the current time.
        feed.deleteTenant(otherTenant, Instant.now())

        eventually { assertThat(wikiService.findWikisByTenant(TenantId(otherTenant))).isEmpty() }
        // The other tenant's article is gone for its own owner too, so the deletion covers content
        // below the wikis.
        assertThat(status(HttpMethod.GET, "/api/articles/WIKI_ARTICLE,$article", client = api(otherOwner, otherTenant))).isEqualTo(404)
        // The wiki in TENANT is still readable, so the deletion stayed within its tenant.
        assertThat(status(HttpMethod.GET, "/api/wikis/WIKI_WIKI,$ownWiki", client = api(OWNER))).isEqualTo(200)
    }

    @Test
    fun `content deleted longer ago than the maximum age is purged, newer deletions stay`() {
        // a tenant deleted three days ago: its wiki and article carry a deletion of that time
        val (oldTenant, oldOwner) = otherTenantWithMember()
        val oldWiki = eventually { createWiki(api(oldOwner, oldTenant)) }
        val oldArticle = createArticle("WIKI_WIKI,$oldWiki", client = api(oldOwner, oldTenant))
        // The deletion is stamped three days back, so it counts as old to the purge below.
        feed.deleteTenant(oldTenant, Instant.now().minus(Duration.ofDays(3)))
        eventually { assertThat(wikiService.findWikisByTenant(TenantId(oldTenant))).isEmpty() }
        // an article deleted just now
        val newArticle = createArticle("WIKI_WIKI,${ownerWiki()}", client = api(OWNER))
        ok(HttpMethod.DELETE, "/api/articles/WIKI_ARTICLE,$newArticle", client = api(OWNER))

        // The maximum age is two days, 172800 seconds: the three-day-old tenant deletion exceeds
        // it, and the article deleted a moment ago does not.
        deletionService.removeOldDeletions(Duration.ofDays(2).toSeconds())

        // A zero count means the rows are physically gone, not just marked deleted.
        assertThat(rows("wiki", oldWiki)).isZero()
        assertThat(rows("article", oldArticle)).isZero()
        assertThat(rows("article", newArticle)).isOne()
        // The newer article keeps both its row and its deletion record, so it stays restorable.
        assertThat(jdbc.queryForObject("select count(*) from deletion where item_id = ?", Long::class.java, UUID.fromString(newArticle)))
            .isOne()
    }

    @Test
    fun `the membership checksum check is up when people holds the stored memberships`() {
        // Both sides now hold the same memberships, so the people checksum must equal the one the
        // wiki computes.
        val peopleChecksum = peopleHolds(storedMemberships())

        assertThat(userGroupMemberService.getUserGroupMembershipChecksum()).isEqualTo(peopleChecksum)
        val health = membershipChecksum.health(true)!!
        assertThat(health.status).isEqualTo(Status.UP)
        assertThat(health.details).containsKey("Synchronized")
    }

    @Test
    fun `the membership checksum check stays up while the same mismatch lasts five minutes and turns down after, however often it is polled`() {
        // once the wiki holds a membership sent now, it has read those sent before, so its checksum holds still
        val newcomer = freshProfileId()
        feed.membership(MEMBERS, newcomer)
        // The snapshot is taken only once the newcomer shows up, so later reads of earlier records
        // cannot shift the wiki's checksum during the test.
        val stored = eventually { storedMemberships().also { assertThat(it).contains(membership(MEMBERS, newcomer)) } }
        // Time starts at now and moves only when the test calls advance.
        val clock = MovableClock(Instant.now())
        // A new indicator on the movable clock, in place of the autowired one, so the test decides
        // how much time passes between polls.
        val check = UserGroupMembershipChecksumHealthIndicator(peopleService, userGroupMemberService, clock, ClusterPosition.PRIMARY)
        // in step first: a mismatch in progress keeps the status the check had before
        peopleHolds(stored)
        assertThat(check.health(true)!!.status).isEqualTo(Status.UP)

        // people holds a membership the wiki has not read; the check polled every minute once the synchronized result has expired
        peopleHolds(stored + membership(MEMBERS, freshProfileId()))
        // 61 minutes moves the clock past the expiry of the synchronized result.
        clock.advance(Duration.ofMinutes(61))
        // Seven polls one minute apart: the mismatch is seen at 0, 1, 2, 3, 4 and 5 minutes (UP),
        // and the seventh poll at 6 minutes is past five minutes (DOWN).
        val polled = List(7) { check.health(true)!!.also { clock.advance(Duration.ofMinutes(1)) } }

        assertThat(polled.take(6)).allSatisfy {
            assertThat(it.status).isEqualTo(Status.UP)
            assertThat(it.details).containsKey("Synchronization in progress")
        }
        assertThat(polled.last().status).isEqualTo(Status.DOWN)
        assertThat(polled.last().details).containsKey("Not Synchronized")
    }

    /** A new tenant with a new profile in it (through a user group of that tenant): tenant and profile id. */
    private fun otherTenantWithMember(): Pair<UUID, Long> {
        val tenant = UUID.randomUUID()
        val owner = freshProfileId()
        // A random group id gives the new tenant its own membership group, apart from MEMBERS.
        feed.tenantMember(UUID.randomUUID(), tenant, owner, "Tom", "Tenant")
        return tenant to owner
    }

    /**
     * Polled because on the first test OWNER's tenant membership may not have been read yet.
     */
    private fun ownerWiki(): String = eventually { createWiki(api(OWNER)) }

    /**
     * The random suffix keeps wiki titles unique across tests; no cover is sent.
     */
    private fun createWiki(client: RestClient): String =
        ok(
            HttpMethod.POST,
            "/api/wikis",
            mapOf("title" to "People ${UUID.randomUUID()}", "description" to "Wiki of the people jobs", "coverImageDocumentId" to null),
            client,
        )["id"].asText()

    /** Sets the owner as manager and [grant] (grantee id to type) as the wiki's permissions. */
    private fun setPermissions(wiki: String, grant: Pair<String, String>) {
        // The PUT replaces the whole permission list, so the owner's MANAGER entry is sent again
        // each time to keep the wiki managed.
        ok(
            HttpMethod.PUT,
            "/api/wikis/WIKI_WIKI,$wiki/permissions",
            listOf(mapOf("granteeId" to "PROFILE,$OWNER", "type" to "MANAGER"), mapOf("granteeId" to grant.first, "type" to grant.second)),
            api(OWNER),
        )
    }

    /** Grantee id to grantee name of the wiki's permissions. */
    private fun grantees(wiki: String): Map<String, String> =
        ok(HttpMethod.GET, "/api/wikis/WIKI_WIKI,$wiki/permissions", client = api(OWNER))
            .map { it["grantee"] }
            .associate { it["id"].asText() to it["name"].asText() }

    /**
     * The profile ids of the wiki's approvers, in the order the endpoint returns them.
     */
    private fun approvers(wiki: String): List<Long> =
        ok(HttpMethod.GET, "/api/wikis/WIKI_WIKI,$wiki/approvers", client = api(OWNER)).map { it["profileId"].asLong() }

    /** The memberships the wiki holds, as the people stand-in takes them. */
    private fun storedMemberships(): List<Map<String, Any>> = userGroupMemberRepository.findAll().map { membership(it.groupId, it.profileId) }

    /**
     * Uses the same map shape for both sides, with the group id as a string, so the stored list
     * and the list sent to people serialize alike.
     */
    private fun membership(group: UUID, profile: Long): Map<String, Any> = mapOf("groupId" to group.toString(), "profileId" to profile)

    /** Gives the people stand-in [memberships] and returns the checksum it answers for them. */
    private fun peopleHolds(memberships: List<Map<String, Any>>): String =
        RestClient.create("http://localhost:${standIns.port}").put()
            .uri("/people/internal/userGroupMemberships")
            .contentType(MediaType.APPLICATION_JSON)
            .body(json.writeValueAsString(memberships))
            .retrieve().body(String::class.java).orEmpty()

    /**
     * The table name is put into the SQL text because JDBC binds only values; callers pass literal
     * names. A count query always returns a row, hence the !!.
     */
    private fun rows(table: String, id: String): Long =
        jdbc.queryForObject("select count(*) from $table where id = ?", Long::class.java, UUID.fromString(id))!!

    companion object {
        /** The group that makes the profiles of this class members of TENANT. */
        private val MEMBERS: UUID = UUID.randomUUID()
        /**
         * One profile id for the whole class, made a member of TENANT by the owner hook.
         */
        private val OWNER = freshProfileId()

        @Volatile
        private var ownerSent = false
    }

    /** A clock the test moves on. */
    private class MovableClock(private var now: Instant) : Clock() {
        override fun instant(): Instant = now

        override fun getZone(): ZoneId = ZoneOffset.UTC

        /**
         * The zone is fixed to UTC; asking for another zone returns the same clock.
         */
        override fun withZone(zone: ZoneId): Clock = this

        /**
         * Moves the instant that every later instant() call returns.
         */
        fun advance(by: Duration) {
            now = now.plus(by)
        }
    }
}
