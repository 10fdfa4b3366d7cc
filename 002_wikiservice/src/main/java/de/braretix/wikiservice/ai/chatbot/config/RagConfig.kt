/*
 * Sets up the chatbot's Spring beans: a chat memory capped at 12 messages, and a RestClient for
 * the search service that sends each call with the caller's token. The auth interceptor is
 * request-scoped behind a class proxy. That lets the singleton client reach the current incoming
 * HTTP request and copy its "just-token" header onto every outgoing search call.
 */
package de.braretix.wikiservice.ai.chatbot.config

import de.braretix.wikiservice.ai.chatbot.business.InMemoryChatMemoryProvider
import jakarta.servlet.http.HttpServletRequest
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.http.HttpRequest
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.web.client.RestClient

@Configuration
class RagConfig {

    @Bean
    fun chatMemoryProvider(): InMemoryChatMemoryProvider {
        return InMemoryChatMemoryProvider(maxMessages = 12)
    }

    @Bean("searchRestClient")
    fun searchRestClient(
        @Value("\${just.search.service.baseUrl}") searchBaseUrl: String,
        authInterceptor: ClientHttpRequestInterceptor,
        restBuilder: RestClient.Builder,
    ): RestClient {
        // Takes the base URL from the just.search.service.baseUrl property, so relative request
        // paths resolve against the search service.
        return restBuilder
            .baseUrl(searchBaseUrl)
            .requestInterceptor(authInterceptor)
            .build()
    }

    @Bean
    @Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
    fun authInterceptor(
        request: HttpServletRequest,
    ): ClientHttpRequestInterceptor {
        return ClientHttpRequestInterceptor { intercepted, body, execution ->
            val authenticatedReq = intercepted.withAuthHeadersFrom(request)
            // Passes the modified request on down the interceptor chain.
            execution.execute(authenticatedReq, body)
        }
    }

    companion object {
        /**
         * Pass along auth headers from the incoming chatbot request to the outgoing search request.
         *
         * This is basically just passing along the "just-token" header.
         */
        private fun HttpRequest.withAuthHeadersFrom(from: HttpServletRequest): HttpRequest {
            // Adds rather than replaces, so any just-token value already on the outgoing request
            // stays alongside the copied one.
            headers.add("just-token", from.getHeader("just-token"))
            // Returns the same request object, now holding the added header.
            return this
        }
    }

}
