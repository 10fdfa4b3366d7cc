package de.braretix.wikiservice

import de.braretix.jwtfilter.MintToken
import de.braretix.stubs.server.StandInServers
import java.time.Duration
import java.util.UUID
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.web.client.RestClient

/**
 * Base of the job tests: the whole application, as the program joins it, on PostgreSQL (database wiki), an embedded
 * Kafka broker and the stand-in servers of stubs/. Every run uses a tenant of its own, so the tests share the database.
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = [
        "spring.kafka.bootstrap-servers=\${spring.embedded.kafka.brokers}",
        "kafka.bootstrapServers=\${spring.embedded.kafka.brokers}",
        "just.common.wikiApprovalProcessEnabled=true",
        "just.common.aiAssistantAllowed=true",
    ],
)
@EmbeddedKafka(partitions = 1)
abstract class JobTest {

    @LocalServerPort
    private var port = 0

    /** REST client of the service, signed in as [profile] of [tenant] with a minted `just-token`. */
    fun api(profile: Long = MANAGER, tenant: UUID = TENANT): RestClient =
        RestClient.builder()
            .baseUrl("http://localhost:$port")
            .defaultHeader("just-token", MintToken.mint(SECRET, profile, tenant, Duration.ofHours(1)))
            .build()

    /** REST client of the service without a token (the /internal endpoints). */
    fun internal(): RestClient = RestClient.create("http://localhost:$port")

    companion object {
        const val SECRET = "local-development-secret-of-32-bytes"

        /** Tenant manager, a member and a profile outside the tenant. */
        const val MANAGER = 1L
        const val MEMBER = 2L
        const val STRANGER = 3L

        val TENANT: UUID = UUID.randomUUID()

        val standIns: StandInServers = StandInServers.start(0)

        @JvmStatic
        @DynamicPropertySource
        fun standInProperties(registry: DynamicPropertyRegistry) {
            val base = "http://localhost:${standIns.port}"
            registry.add("just.search.url") { "$base/solr/common" }
            registry.add("just.search.service.baseUrl") { "$base/search" }
            registry.add("just.drive.api.internal") { "$base/drive/internal" }
            registry.add("just.people.api.internal") { "$base/people/internal" }
            registry.add("just.ai.baseUrl") { "$base/ai" }
            registry.add("just.wiki.toro.internal.baseUrl") { "$base/toro" }
            registry.add("just.deepl.serverUrl") { "$base/deepl" }
            registry.add("stubs.permission.tenants.$TENANT.members") { "$MANAGER,$MEMBER" }
            registry.add("stubs.permission.tenants.$TENANT.managers") { "$MANAGER" }
        }
    }
}
