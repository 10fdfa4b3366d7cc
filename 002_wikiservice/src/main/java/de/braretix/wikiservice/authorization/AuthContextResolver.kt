/*
 * Turns the Spring Security authentication of a request into an AuthContext holding a profile id
 * and a tenant id, together with the authorization and wiki services. Handler parameters are
 * resolved by reading the current security context and passing it to resolve. A JWT token yields
 * both ids from its principal and custom claims, while an opaque bearer token is first exchanged
 * for the current person's info at the toro internal API. Missing or unparsable ids and unknown
 * authentication types end in NotAllowedException.
 */
package de.braretix.wikiservice.authorization

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.jwtfilter.JwtAuthenticationToken
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.exceptions.NotAllowedException
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.MethodParameter
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication
import org.springframework.stereotype.Component
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.client.RestTemplate
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer

/**
 * Builds the caller's AuthContext from the authenticated request: handler parameters of type
 * AuthContext are filled from here (registered by AuthContextWebConfiguration).
 */
@Component
class AuthContextResolver(
    @Value("\${just.wiki.toro.internal.baseurl}")
    private val toroBaseUrl: String,
    private val authorizationService: AuthorizationService,
    private val wikiService: WikiService,
    private val objectMapper: ObjectMapper,
    private val rest: RestTemplate = RestTemplate()
) : HandlerMethodArgumentResolver {

    /**
     * The declared class is compared exactly, so a parameter declared as a supertype or subtype of
     * AuthContext is not resolved here.
     */
    override fun supportsParameter(parameter: MethodParameter): Boolean =
        parameter.parameterType == AuthContext::class.java

    /**
     * The request itself is not read; the authentication comes from the thread-bound security
     * context, so resolution must run on the thread that authenticated the request.
     */
    override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?
    ): AuthContext = resolve(SecurityContextHolder.getContext().authentication)

    /**
     * The JWT branch needs no remote call, but each bearer token resolution costs one HTTP request
     * to the toro API.
     */
    fun resolve(authentication: Authentication?): AuthContext {
        // A request without authentication is rejected before any context is built.
        if (authentication == null) {
            throw NotAllowedException("You must be logged in to perform this request")
        }
        return when (authentication) {
            is JwtAuthenticationToken ->
                AuthContext(
                    getProfileId(authentication),
                    getTenantId(authentication),
                    authorizationService,
                    wikiService
                )
            is BearerTokenAuthentication ->
                getCurrentPersonInfo(authentication).let {
                    AuthContext(
                        getProfileId(it),
                        getTenantId(it),
                        authorizationService,
                        wikiService
                    )
                }
            else -> {
                LOG.warn("We received an unknown type of authentication: ${authentication.javaClass.name}")
                throw NotAllowedException("An error occurred authorizing your request.")
            }
        }
    }

    /**
     * The caller's own token is forwarded, so the API answers for the same person.
     */
    private fun getCurrentPersonInfo(token: BearerTokenAuthentication): Map<String, String> {
        val headers = HttpHeaders().also {
            it.add("Authorization", "Bearer ${token.token.tokenValue}")
        }
        val request: HttpEntity<*> = HttpEntity<Void>(headers)
        val response = rest.exchange("$toroBaseUrl/api/v1/person/current", HttpMethod.GET, request, String::class.java)
        // A default RestTemplate already throws on 4xx and 5xx answers, so this branch only sees
        // other non-200 statuses, such as 204.
        if(response.statusCode != HttpStatus.OK) {
            LOG.warn("Failed to retrieve person info from toro internal API: ${response.statusCode}")
            throw NotAllowedException("An error occurred authorizing your request.")
        }
        // Keys and values are turned into strings, so a numeric id 42 becomes "42", and a JSON
        // null becomes the string "null".
        return objectMapper.readValue(response.body, Map::class.java)
            .mapKeys { "${it.key}" }
            .mapValues { "${it.value}" }
    }

    companion object {
        private fun getProfileId(token: JwtAuthenticationToken) = toProfileId(token.principal.toString())
        /**
         * A missing tenantId claim gets its own message, while a present but unparsable claim gets
         * the generic one from toTenantId.
         */
        private fun getTenantId(token: JwtAuthenticationToken): TenantId =
                (token.customJwtClaims["tenantId"]?.let { toTenantId(it.toString()) } ?: throw NotAllowedException("You must be logged in a valid tenant"))

        /**
         * Because values were stringified, an id sent as JSON null arrives as "null" and fails in
         * toProfileId instead of taking the missing-value branch.
         */
        private fun getProfileId(info: Map<String, String>): ProfileId = info["id"]?.let { toProfileId(it) } ?: throw NotAllowedException("An error occurred authorizing your request.")
        private fun getTenantId(info: Map<String, String>): TenantId = info["tenantId"]?.let { toTenantId(it) } ?: throw NotAllowedException("An error occurred authorizing your request.")

        /**
         * Any exception from the id constructor is logged with the raw value and replaced, so the
         * client only ever sees the generic authorization message.
         */
        private fun toProfileId(value: String): ProfileId = try {
            ProfileId(value)
        } catch (ex: Exception) {
            LOG.warn("We received an unparsable profile ID: '$value'", ex)
            throw NotAllowedException("An error occurred authorizing your request.")
        }

        private fun toTenantId(value: String): TenantId = try {
        TenantId(value)
    } catch (ex: Exception) {
        LOG.warn("We received an unparsable tenant ID: '$value'", ex)
        throw NotAllowedException("An error occurred authorizing your request.")
    }

        private val LOG = LoggerFactory.getLogger(AuthContextResolver::class.java)
    }
}
