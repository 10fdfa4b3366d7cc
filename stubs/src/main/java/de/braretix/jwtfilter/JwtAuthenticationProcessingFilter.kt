// Stand-in for the company library de.braretix.jwtfilter (not served by any registry): see the README.
package de.braretix.jwtfilter

import de.braretix.jwtfilter.verifier.JwtVerifier
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.slf4j.LoggerFactory
import org.springframework.security.authentication.BadCredentialsException
import org.springframework.security.core.AuthenticationException
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.filter.OncePerRequestFilter

/**
 * Authenticates requests carrying a JWT in the [TOKEN_HEADER] header: a valid token becomes a
 * [JwtAuthenticationToken] in the security context, an invalid one is answered with 401. Requests without the header,
 * and requests the ignore matcher accepts, pass on untouched.
 */
class JwtAuthenticationProcessingFilter(private val verifier: JwtVerifier) : OncePerRequestFilter() {

    @Volatile
    private var ignore: (HttpServletRequest) -> Boolean = { false }

    fun applyIgnoreFilterMatcher(matcher: (HttpServletRequest) -> Boolean) {
        ignore = matcher
    }

    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        val token = request.getHeader(TOKEN_HEADER)?.trim()
        if (token.isNullOrEmpty() || ignore(request)) {
            chain.doFilter(request, response)
            return
        }
        val strategy = SecurityContextHolder.getContextHolderStrategy()
        val authentication = try {
            val claims = verifier.verify(token)
            val subject = claims.subject ?: throw BadCredentialsException("JWT without subject")
            JwtAuthenticationToken(subject, token, claims.claims.filterKeys { it !in REGISTERED_CLAIMS })
        } catch (e: AuthenticationException) {
            LOG.debug("Rejected JWT: {}", e.message)
            strategy.clearContext()
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid $TOKEN_HEADER")
            return
        }
        strategy.context = strategy.createEmptyContext().apply { this.authentication = authentication }
        chain.doFilter(request, response)
    }

    companion object {
        const val TOKEN_HEADER = "just-token"
        private val REGISTERED_CLAIMS = setOf("iss", "sub", "aud", "exp", "nbf", "iat", "jti")
        private val LOG = LoggerFactory.getLogger(JwtAuthenticationProcessingFilter::class.java)
    }
}
