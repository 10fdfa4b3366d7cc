// Stand-in for the company library de.braretix.jwtfilter (not served by any registry): see the README.
package de.braretix.jwtfilter

import org.springframework.security.authentication.AbstractAuthenticationToken

/**
 * An authenticated JWT. The principal is the token's subject, a role string such as `PROFILE,42`;
 * [customJwtClaims] are the claims other than the registered ones (e.g. `tenantId` = `TENANT,<uuid>`).
 */
class JwtAuthenticationToken(
    private val subject: String,
    private val token: String,
    val customJwtClaims: Map<String, Any?>,
) : AbstractAuthenticationToken(emptyList()) {

    init {
        isAuthenticated = true
    }

    override fun getPrincipal(): Any = subject

    override fun getCredentials(): Any = token

    override fun getName(): String = subject
}
