package de.braretix.wikiservice.config

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.datatype.jsr310.deser.InstantDeserializer
import com.fasterxml.jackson.datatype.jsr310.ser.InstantSerializer
import com.fasterxml.jackson.module.kotlin.KotlinFeature
import com.fasterxml.jackson.module.kotlin.kotlinModule
import de.braretix.search.shared.model.SearchableId
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.DriveDocumentId
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import jakarta.servlet.http.HttpServletRequest
import java.time.Instant
import org.springframework.boot.autoconfigure.web.client.RestClientSsl
import org.springframework.boot.autoconfigure.web.reactive.function.client.WebClientSsl
import org.springframework.boot.web.client.RestClientCustomizer
import org.springframework.boot.web.reactive.function.client.WebClientCustomizer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.client.ClientHttpRequest
import org.springframework.http.client.ClientHttpRequestInitializer
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.client.RestClient
import org.springframework.web.context.annotation.RequestScope
import org.springframework.web.reactive.function.client.WebClient

@Configuration
@ControllerAdvice
class RestConfiguration {
    // Forwards the token and language headers of the incoming request to outgoing client requests.
    @Bean
    @RequestScope
    fun commonRequestInitializer(request: HttpServletRequest): ClientHttpRequestInitializer {
        // Request-scoped, so each incoming request gets an initializer bound to its own headers.
        // It can only be resolved while a servlet request is active, not from background threads.
        return ClientHttpRequestInitializer {
            copyHeader(it, "just-token", request)
            copyHeader(it, "Accept-Language", request)
        }
    }

    private fun copyHeader(clientRequest: ClientHttpRequest, headerName: String, fromRequest: HttpServletRequest) {
        // add appends, so a header the client request already carries ends up with two values.
        clientRequest.headers.add(headerName, fromRequest.getHeader(headerName))
    }

    @Bean
    fun restClientCustomizer(ssl: RestClientSsl): RestClientCustomizer {
        // Every RestClient built from the Boot-managed builder uses the "just" SSL bundle, which
        // must be defined in configuration or startup fails.
        return RestClientCustomizer { builder: RestClient.Builder -> builder.apply(ssl.fromBundle("just")) }
    }

    @Bean
    fun webClientCustomizer(ssl: WebClientSsl): WebClientCustomizer {
        return WebClientCustomizer { builder: WebClient.Builder -> builder.apply(ssl.fromBundle("just")) }
    }

    /**
     * Declaring this builder bean replaces Spring Boot's auto-configured one, so spring.jackson.*
     * properties are not applied here. modules() sets the complete module list and turns off
     * module discovery, so any other module must be added to this call.
     */
    @Bean
    fun jackson2ObjectMapperBuilder(): Jackson2ObjectMapperBuilder {
        return Jackson2ObjectMapperBuilder()
            .modules(
                SimpleModule().apply {
                    // Each id type is written as its bare inner value and read back through its
                    // constructor. The key deserializers let these ids be used as JSON map keys.
                    addSerializer(WikiId::class.java, WikiId::id.toJsonSerializer())
                    addDeserializer(WikiId::class.java, ::WikiId.toJsonDeserializer())
                    addKeyDeserializer(WikiId::class.java, ::WikiId.toKeyDeserializer())

                    addSerializer(ChapterId::class.java, ChapterId::id.toJsonSerializer())
                    addDeserializer(ChapterId::class.java, ::ChapterId.toJsonDeserializer())
                    addKeyDeserializer(ChapterId::class.java, ::ChapterId.toKeyDeserializer())

                    addSerializer(ArticleId::class.java, ArticleId::id.toJsonSerializer())
                    addDeserializer(ArticleId::class.java, ::ArticleId.toJsonDeserializer())
                    addKeyDeserializer(ArticleId::class.java, ::ArticleId.toKeyDeserializer())

                    addSerializer(ArticleVersionId::class.java, ArticleVersionId::id.toJsonSerializer())
                    addDeserializer(ArticleVersionId::class.java, ::ArticleVersionId.toJsonDeserializer())
                    addKeyDeserializer(ArticleVersionId::class.java, ::ArticleVersionId.toKeyDeserializer())

                    addSerializer(ProfileId::class.java, ProfileId::id.toJsonSerializer())
                    addDeserializer(ProfileId::class.java, ::ProfileId.toJsonDeserializer())
                    addKeyDeserializer(ProfileId::class.java, ::ProfileId.toKeyDeserializer())

                    addSerializer(TenantId::class.java, TenantId::id.toJsonSerializer())
                    addDeserializer(TenantId::class.java, ::TenantId.toJsonDeserializer())
                    addKeyDeserializer(TenantId::class.java, ::TenantId.toKeyDeserializer())

                    addSerializer(GranteeId::class.java, GranteeId::id.toJsonSerializer())
                    addDeserializer(GranteeId::class.java, ::GranteeId.toJsonDeserializer())
                    addKeyDeserializer(GranteeId::class.java, ::GranteeId.toKeyDeserializer())

                    // ParentId only gets readers here; writing it uses Jackson's default handling.
                    addDeserializer(ParentId::class.java, { s: String -> ParentId.deserialize(s) }.toJsonDeserializer())
                    addKeyDeserializer(ParentId::class.java, { s: String -> ParentId.deserialize(s) }.toKeyDeserializer())

                    // Both directions use the canonical id string, so fromCanonicalId must accept
                    // whatever canonicalId produces.
                    addSerializer(SearchableId::class.java, SearchableId::canonicalId.toJsonSerializer())
                    addDeserializer(SearchableId::class.java, SearchableId.Companion::fromCanonicalId.toJsonDeserializer())
                    addKeyDeserializer(
                        SearchableId::class.java,
                        SearchableId.Companion::fromCanonicalId.toKeyDeserializer()
                    )

                    // With the features disabled below, Instants are written as ISO-8601 text
                    // instead of numbers. A numeric input is read as epoch milliseconds, not as
                    // seconds with a nanosecond fraction.
                    addSerializer(Instant::class.java, InstantSerializer.INSTANCE)
                    addDeserializer(Instant::class.java, InstantDeserializer.INSTANT)

                    // Written as the string form of its id, whatever the id's type.
                    addSerializer(DriveDocumentId::class.java, { s: DriveDocumentId -> s.id.toString() }.toJsonSerializer())
                    addDeserializer(DriveDocumentId::class.java, ::DriveDocumentId.toJsonDeserializer())
                    addKeyDeserializer(DriveDocumentId::class.java, ::DriveDocumentId.toKeyDeserializer())
                },
                JavaTimeModule(),
                kotlinModule {
                    // An explicit JSON null is not replaced by an empty collection, empty map or
                    // default value. Kotlin objects are not kept as singletons, and null elements
                    // inside non-null collections are not rejected.
                    disable(KotlinFeature.NullToEmptyCollection)
                    disable(KotlinFeature.NullToEmptyMap)
                    disable(KotlinFeature.NullIsSameAsDefault)
                    disable(KotlinFeature.SingletonSupport)
                    disable(KotlinFeature.StrictNullChecks)
                }
            )
            .featuresToDisable(
                SerializationFeature.WRITE_DATES_AS_TIMESTAMPS,
                SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS,
                DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS
            )
    }

}
