// Stand-in for the company library de.braretix.jwtfilter (not served by any registry): see the README.
package de.braretix.jwtfilter

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import de.braretix.jwtfilter.verifier.JwtVerifier
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.UUID
import kotlin.system.exitProcess

/**
 * Prints a `just-token` for trying the service:
 * `MintToken <profileId> <tenantUuid> [validMinutes]`, with the secret the service reads as `just.jwt.secret`, taken
 * from the system property `just.jwt.secret` or the environment variable `JUST_JWT_SECRET`.
 */
object MintToken {

    @JvmStatic
    fun main(args: Array<String>) {
        val secret = System.getProperty("just.jwt.secret") ?: System.getenv("JUST_JWT_SECRET")
        if (args.size !in 2..3 || secret.isNullOrBlank()) {
            System.err.println("usage: JUST_JWT_SECRET=<secret> MintToken <profileId> <tenantUuid> [validMinutes]")
            exitProcess(2)
        }
        val profileId = args[0].removePrefix("PROFILE,").toLong()
        val tenantId = UUID.fromString(args[1].removePrefix("TENANT,"))
        val validity = Duration.ofMinutes(args.getOrNull(2)?.toLong() ?: 12 * 60)
        println(mint(secret, profileId, tenantId, validity))
    }

    fun mint(secret: String, profileId: Long, tenantId: UUID, validity: Duration): String {
        val key = secret.toByteArray(Charsets.UTF_8)
        require(key.size >= JwtVerifier.MIN_SECRET_BYTES) { "The secret must be at least ${JwtVerifier.MIN_SECRET_BYTES} bytes long" }
        val now = Instant.now()
        val claims = JWTClaimsSet.Builder()
            .subject("PROFILE,$profileId")
            .claim("tenantId", "TENANT,$tenantId")
            .issueTime(Date.from(now))
            .expirationTime(Date.from(now.plus(validity)))
            .build()
        return SignedJWT(JWSHeader(JWSAlgorithm.HS256), claims).apply { sign(MACSigner(key)) }.serialize()
    }
}
