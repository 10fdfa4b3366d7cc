/*
 * Builds the service's HTTP security filter chain, which keeps no session and lets internal,
 * health-check, error and async requests through while all others must be fully authenticated.
 * Bearer tokens are checked by introspecting them against a remote endpoint, and a JWT filter runs
 * after the pre-authenticated filter slot, skipping internal paths.
 */
package de.braretix.wikiservice.config.security

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter
import de.braretix.jwtfilter.verifier.JwtVerifier
import de.braretix.wikiservice.config.security.oAuth.JustOpaqueTokenIntrospector
import jakarta.servlet.DispatcherType
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.Customizer
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher

@Configuration
@EnableWebSecurity
class WebSecurityConfiguration {
  /**
   * Used by both the JWT filter's skip rule and the permitAll rule, so both treat the same paths
   * as internal.
   */
  private val internalApi = "/internal/**"

  /**
   * The cache size falls back to 1000 when its property is unset, but the other four properties
   * have no default, so a missing one stops this bean from being created.
   */
  @Bean
  fun configureSecurity(
      @Value("\${just.wiki.toro.internal.baseUrl}") toroBaseUrl: String,
      @Value("\${just.wiki.oauth2.resource.check_token_endpoint}") checkTokenEndpoint: String,
      @Value("\${just.wiki.oauth2.resource.client_id}") clientId: String,
      @Value("\${just.wiki.oauth2.resource.client_secret}") clientSecret: String,
      @Value("\${just.wiki.oauth2.resource.accessTokenCache.maxSize: 1000}") maxAccessTokenCacheSize: Long,
      http: HttpSecurity,
      jwtVerifier: JwtVerifier
  ): SecurityFilterChain {
    val jwt = JwtAuthenticationProcessingFilter(jwtVerifier)
    // internal endpoints are not subject to JWT authentication
    jwt.applyIgnoreFilterMatcher { PathPatternRequestMatcher.withDefaults().matcher(internalApi).matches(it) }

    // Because the policy is stateless, no HTTP session is created or read, so each request is
    // authenticated on its own.
    http
        .sessionManagement { session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS) }
        .exceptionHandling(Customizer.withDefaults())
        .csrf { csrf -> csrf.disable() }
        .headers { headers -> headers.cacheControl(Customizer.withDefaults()) }
        .anonymous(Customizer.withDefaults())
        .authorizeHttpRequests { req ->
          req.requestMatchers(PathPatternRequestMatcher.withDefaults().matcher(internalApi)).permitAll()
          // the error page and the async dispatch (streamed answers) of a request that was let through keep its status
          req.dispatcherTypeMatchers(DispatcherType.ERROR, DispatcherType.ASYNC).permitAll()
          // the health check answers without a token
          req.requestMatchers(PathPatternRequestMatcher.withDefaults().matcher("/actuator/health/**")).permitAll()
          // Rules are tried in order and the first match wins, so this catch-all must stay last;
          // anonymous and remember-me authentications do not satisfy it.
          req.anyRequest().fullyAuthenticated()
        }
        .oauth2ResourceServer {
          // The URL is joined with no slash added, so a base of "/toro" and an endpoint of
          // "/check" give "/toro/check", but "check" alone would give "/torocheck".
          it.opaqueToken { token ->
            token.introspector(JustOpaqueTokenIntrospector(
                "$toroBaseUrl$checkTokenEndpoint",
                clientId,
                clientSecret,
                maxAccessTokenCacheSize)
            )
          }
        }
        .addFilterAfter(jwt, AbstractPreAuthenticatedProcessingFilter::class.java)

    return http.build()
  }
}
