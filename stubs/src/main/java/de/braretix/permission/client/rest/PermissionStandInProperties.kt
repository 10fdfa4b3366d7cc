// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.rest

import java.time.Duration
import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * What the stand-in permission service cannot learn from Kafka, under `stubs.permission`:
 * `super-admins` (profile ids), `tenants.<tenant uuid>.members` / `.managers` (profile ids), `app-write-role` (the
 * role on a tenant that may create items in an app, `MEMBER` or `MANAGER`), `offset-timeout` (how long a publish
 * waits to be processed) and `bootstrap-servers` (default: `kafka.bootstrapServers`).
 */
@ConfigurationProperties("stubs.permission")
class PermissionStandInProperties(
    val bootstrapServers: String = "",
    val superAdmins: Set<Long> = emptySet(),
    val tenants: Map<String, Tenant> = emptyMap(),
    val appWriteRole: String = "MEMBER",
    val offsetTimeout: Duration = Duration.ofSeconds(10),
) {
    class Tenant(
        val members: Set<Long> = emptySet(),
        val managers: Set<Long> = emptySet(),
    )
}
