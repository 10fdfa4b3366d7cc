// Stand-in for the company library de.braretix.jwtfilter (not served by any registry): see the README.
package de.braretix.jwtfilter

import de.braretix.jwtfilter.verifier.JwtVerifier
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.context.annotation.Bean

/** Provides the [JwtVerifier] with the HS256 secret from `just.jwt.secret`. */
@AutoConfiguration
class JwtFilterAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    fun jwtVerifier(@Value("\${just.jwt.secret:}") secret: String): JwtVerifier =
        JwtVerifier(secret).also {
            if (!it.isConfigured) LoggerFactory.getLogger(JwtFilterAutoConfiguration::class.java)
                .warn("just.jwt.secret is not set: every just-token is rejected")
        }
}
