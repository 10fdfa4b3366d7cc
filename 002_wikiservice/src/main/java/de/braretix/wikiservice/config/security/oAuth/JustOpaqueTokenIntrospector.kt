/*
 * Introspects opaque OAuth2 tokens through Spring's introspector and caches each result by token
 * string in a size-bounded Caffeine cache. Each call reads the cached principal, then rebuilds it,
 * named by its profileId attribute, with authorities taken from its scope attribute.
 */
package de.braretix.wikiservice.config.security.oAuth

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import java.time.Duration
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal
import org.springframework.security.oauth2.server.resource.introspection.SpringOpaqueTokenIntrospector
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector

class JustOpaqueTokenIntrospector(
        introspectionUri: String,
        clientId: String,
        clientSecret: String,
        maxAccessTokenCacheSize: Long
) : OpaqueTokenIntrospector {

    /**
     * Does the remote introspection with the client credentials; only the cache loader calls it.
     */
    private val delegate: OpaqueTokenIntrospector = SpringOpaqueTokenIntrospector(introspectionUri, clientId, clientSecret)

    // Caches introspection results so the delegate isn't called for every request
    val principalCache: LoadingCache<String, OAuth2AuthenticatedPrincipal> = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(1))
            .refreshAfterWrite(Duration.ofSeconds(5))
            .maximumSize(maxAccessTokenCacheSize)
            .recordStats()
            .build { token -> delegate.introspect(token) }

    override fun introspect(token: String): OAuth2AuthenticatedPrincipal {
        // Five seconds after a write, an access starts a background reload and still returns the
        // old principal; a minute after the write the entry expires and the next get introspects
        // again.
        val principal = principalCache.get(token)!!
        val profileId = principal.getAttribute<String>("profileId")
        // Example: profileId p1 and scope read, write give principal p1 with SCOPE_read and
        // SCOPE_write, keeping every original attribute.
        return DefaultOAuth2AuthenticatedPrincipal(profileId, principal.attributes, extractAuthorities(principal))
    }

    private fun extractAuthorities(principal: OAuth2AuthenticatedPrincipal): List<GrantedAuthority> {
        // A missing scope attribute yields no authorities.
        val scopes: List<String> = principal.getAttribute("scope") ?: emptyList()
        return scopes
                .map { scope -> "SCOPE_$scope" }
                .map { SimpleGrantedAuthority(it) }
                .toList()
    }
}
