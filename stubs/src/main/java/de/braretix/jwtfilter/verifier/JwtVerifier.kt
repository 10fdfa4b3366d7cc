// Stand-in for the company library de.braretix.jwtfilter (not served by any registry): see the README.
package de.braretix.jwtfilter.verifier

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.crypto.MACVerifier
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.text.ParseException
import java.time.Clock
import java.time.Duration
import org.springframework.security.authentication.BadCredentialsException

/**
 * Verifies HS256-signed JWTs with the shared [secret] (UTF-8, at least 32 bytes) and checks `exp` and `nbf` when the
 * token has them. Without a secret every token is rejected.
 */
class JwtVerifier(secret: String?, private val clock: Clock = Clock.systemUTC()) {

    private val macVerifier: MACVerifier? = secret?.takeIf { it.isNotBlank() }?.let {
        val key = it.toByteArray(Charsets.UTF_8)
        require(key.size >= MIN_SECRET_BYTES) { "The JWT secret must be at least $MIN_SECRET_BYTES bytes long" }
        MACVerifier(key)
    }

    val isConfigured: Boolean get() = macVerifier != null

    /** The claims of [token]; throws [BadCredentialsException] if it is malformed, badly signed or not valid now. */
    fun verify(token: String): JWTClaimsSet {
        val verifier = macVerifier ?: throw BadCredentialsException("No JWT secret is configured")
        val jwt = try {
            SignedJWT.parse(token)
        } catch (e: ParseException) {
            throw BadCredentialsException("Malformed JWT", e)
        }
        if (jwt.header.algorithm != JWSAlgorithm.HS256) throw BadCredentialsException("Unsupported JWT algorithm")
        if (!jwt.verify(verifier)) throw BadCredentialsException("Invalid JWT signature")
        val claims = try {
            jwt.jwtClaimsSet
        } catch (e: ParseException) {
            throw BadCredentialsException("Malformed JWT claims", e)
        }
        val now = clock.instant()
        claims.expirationTime?.let {
            if (now.isAfter(it.toInstant().plus(CLOCK_SKEW))) throw BadCredentialsException("JWT expired")
        }
        claims.notBeforeTime?.let {
            if (now.isBefore(it.toInstant().minus(CLOCK_SKEW))) throw BadCredentialsException("JWT not valid yet")
        }
        return claims
    }

    companion object {
        const val MIN_SECRET_BYTES = 32
        private val CLOCK_SKEW: Duration = Duration.ofSeconds(60)
    }
}
