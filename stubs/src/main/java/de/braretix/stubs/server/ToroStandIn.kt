// Stand-in for the sign-in (OAuth2) server (can't be had here): see the README.
package de.braretix.stubs.server

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands out random opaque tokens for a profile and tenant and remembers them; answers token introspection
 * (RFC 7662, for the clients it knows) and the person a token belongs to.
 */
internal class ToroStandIn(private val clientId: String, private val clientSecret: String) {

    private class Grant(val profileId: Long, val tenantId: UUID, val scopes: List<String>, val issuedAt: Instant) {
        val expiresAt: Instant = issuedAt.plus(VALIDITY)
        val active get() = Instant.now().isBefore(expiresAt)
    }

    private val grants = ConcurrentHashMap<String, Grant>()
    private val random = SecureRandom()

    val routes: Map<String, Route> = mapOf(
        "POST /oauth/token" to ::token,
        "POST /oauth/check_token" to ::checkToken,
        "GET /api/v1/person/current" to ::currentPerson,
    )

    /** Form or query `profileId` (n or PROFILE,n), `tenantId` (uuid or TENANT,uuid), optional `scope` (space-separated). */
    private fun token(call: Call) {
        // Reads no grant_type and no client credentials here, so any caller gets a token for the
        // profile and tenant it names. A token endpoint under OAuth2 (RFC 6749) instead requires a
        // grant_type and authenticates confidential clients.
        val profileId = call.param("profileId")?.removePrefix("PROFILE,")?.toLongOrNull()
        val tenantId = call.param("tenantId")?.removePrefix("TENANT,")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        if (profileId == null || tenantId == null) {
            return call.json(mapOf("error" to "invalid_request", "error_description" to "profileId and tenantId are required"), 400)
        }
        val scopes = call.param("scope")?.split(' ')?.filter { it.isNotBlank() } ?: listOf("read", "write")
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        grants[token] = Grant(profileId, tenantId, scopes, Instant.now())
        call.json(
            mapOf(
                "access_token" to token, "token_type" to "bearer", "expires_in" to VALIDITY.seconds,
                "scope" to scopes.joinToString(" "), "profileId" to "$profileId", "tenantId" to "TENANT,$tenantId",
            )
        )
    }

    private fun checkToken(call: Call) {
        if (call.basic() != clientId to clientSecret) {
            return call.json(mapOf("error" to "unauthorized", "error_description" to "Unknown client"), 401)
        }
        val grant = call.param("token")?.let { grants[it] }?.takeIf { it.active } ?: return call.json(mapOf("active" to false))
        call.json(
            mapOf(
                "active" to true, "profileId" to "${grant.profileId}", "tenantId" to "TENANT,${grant.tenantId}",
                "scope" to grant.scopes, "sub" to "PROFILE,${grant.profileId}", "token_type" to "Bearer",
                "iat" to grant.issuedAt.epochSecond, "exp" to grant.expiresAt.epochSecond,
            )
        )
    }

    private fun currentPerson(call: Call) {
        val grant = call.credentials("Bearer")?.let { grants[it] }?.takeIf { it.active }
            ?: return call.json(mapOf("error" to "invalid_token"), 401)
        call.json(mapOf("id" to "PROFILE,${grant.profileId}", "tenantId" to "TENANT,${grant.tenantId}"))
    }

    companion object {
        private val VALIDITY: Duration = Duration.ofHours(12)
    }
}
