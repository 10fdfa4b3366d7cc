/*
 * Sets up outgoing HTTP clients and JSON mapping for the service. A request-scoped initializer
 * copies two headers from the incoming servlet request onto client requests. Two customizers apply
 * the SSL bundle named "just" to Boot-built RestClient and WebClient builders. The Jackson 2
 * builder registers a module that writes each id type as a plain value and reads it back, plus the
 * Java time and Kotlin modules, and sets how dates are written and read. The objectMapper bean is
 * built from that builder, so id handling is changed in the builder, not in the mapper.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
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
import java.util.UUID
import org.springframework.boot.restclient.RestClientCustomizer
import org.springframework.boot.restclient.autoconfigure.RestClientSsl
import org.springframework.boot.webclient.WebClientCustomizer
import org.springframework.boot.webclient.autoconfigure.WebClientSsl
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
        // Because the bean is request-scoped, each incoming request gets its own initializer bound
        // to that request, so the copied values belong to the request being served.
        return ClientHttpRequestInitializer {
            copyHeader(it, "just-token", request)
            copyHeader(it, "Accept-Language", request)
        }
    }

    private fun copyHeader(clientRequest: ClientHttpRequest, headerName: String, fromRequest: HttpServletRequest) {
        // add appends to any values the client request already holds for this header instead of
        // replacing them.
        clientRequest.headers.add(headerName, fromRequest.getHeader(headerName))
    }

    @Bean
    fun restClientCustomizer(ssl: RestClientSsl): RestClientCustomizer {
        // Every RestClient.Builder that Spring Boot supplies passes through this customizer, so
        // clients built from it use the "just" bundle; a builder made directly with
        // RestClient.builder() bypasses it.
        return RestClientCustomizer { builder: RestClient.Builder -> builder.apply(ssl.fromBundle("just")) }
    }

    @Bean
    fun webClientCustomizer(ssl: WebClientSsl): WebClientCustomizer {
        // Same as above for WebClient.Builder instances supplied by Spring Boot.
        return WebClientCustomizer { builder: WebClient.Builder -> builder.apply(ssl.fromBundle("just")) }
    }

    @Bean
    fun jackson2ObjectMapperBuilder(): Jackson2ObjectMapperBuilder {
        // modules() sets the complete module list, so Jackson's and Spring's automatic module
        // discovery is skipped and any module not listed here is not registered.
        return Jackson2ObjectMapperBuilder()
            .modules(
                SimpleModule().apply {
                    // Each id type is written as its bare inner value and read back through its
                    // constructor from that value. The key deserializers let these ids be used as
                    // JSON map keys, which Jackson writes with toString, so they read that form.
                    addSerializer(WikiId::class.java, WikiId::id.toJsonSerializer())
                    // UUID.fromString throws IllegalArgumentException for text that is not a UUID.
                    addDeserializer(WikiId::class.java, { s: String -> WikiId(UUID.fromString(s)) }.toJsonDeserializer())
                    // Map keys go through the String constructor of WikiId, while values parse the
                    // UUID here.
                    addKeyDeserializer(WikiId::class.java, { s: String -> WikiId(s) }.toKeyDeserializer())

                    addSerializer(ChapterId::class.java, ChapterId::id.toJsonSerializer())
                    addDeserializer(ChapterId::class.java, { s: String -> ChapterId(UUID.fromString(s)) }.toJsonDeserializer())
                    addKeyDeserializer(ChapterId::class.java, { s: String -> ChapterId(s) }.toKeyDeserializer())

                    addSerializer(ArticleId::class.java, ArticleId::id.toJsonSerializer())
                    addDeserializer(ArticleId::class.java, { s: String -> ArticleId(UUID.fromString(s)) }.toJsonDeserializer())
                    addKeyDeserializer(ArticleId::class.java, { s: String -> ArticleId(s) }.toKeyDeserializer())

                    addSerializer(ArticleVersionId::class.java, ArticleVersionId::id.toJsonSerializer())
                    addDeserializer(ArticleVersionId::class.java, { s: String -> ArticleVersionId(UUID.fromString(s)) }.toJsonDeserializer())
                    addKeyDeserializer(ArticleVersionId::class.java, { s: String -> ArticleVersionId(s) }.toKeyDeserializer())

                    addSerializer(ProfileId::class.java, ProfileId::id.toJsonSerializer())
                    // ProfileId is read through a Long: "42" becomes ProfileId(42), and
                    // non-numeric text makes toLong throw NumberFormatException.
                    addDeserializer(ProfileId::class.java, { s: String -> ProfileId(s.toLong()) }.toJsonDeserializer())
                    addKeyDeserializer(ProfileId::class.java, { s: String -> ProfileId(s) }.toKeyDeserializer())

                    addSerializer(TenantId::class.java, TenantId::id.toJsonSerializer())
                    addDeserializer(TenantId::class.java, { s: String -> TenantId(UUID.fromString(s)) }.toJsonDeserializer())
                    addKeyDeserializer(TenantId::class.java, { s: String -> TenantId(s) }.toKeyDeserializer())

                    addSerializer(GranteeId::class.java, GranteeId::granteeId.toJsonSerializer())
                    // GranteeId uses its own constructor reference for both values and keys, and
                    // is written from its granteeId property.
                    addDeserializer(GranteeId::class.java, ::GranteeId.toJsonDeserializer())
                    addKeyDeserializer(GranteeId::class.java, ::GranteeId.toKeyDeserializer())

                    // Only readers are registered for ParentId here, so writing one uses whatever
                    // serialization Jackson otherwise finds for that type.
                    addDeserializer(ParentId::class.java, { s: String -> ParentId.deserialize(s) }.toJsonDeserializer())
                    addKeyDeserializer(ParentId::class.java, { s: String -> ParentId.deserialize(s) }.toKeyDeserializer())

                    // SearchableId travels as its canonical id string, written by canonicalId and
                    // read by fromCanonicalId for both values and map keys.
                    addSerializer(SearchableId::class.java, SearchableId::canonicalId.toJsonSerializer())
                    addDeserializer(SearchableId::class.java, SearchableId.Companion::fromCanonicalId.toJsonDeserializer())
                    addKeyDeserializer(
                        SearchableId::class.java,
                        SearchableId.Companion::fromCanonicalId.toKeyDeserializer()
                    )

                    // With WRITE_DATES_AS_TIMESTAMPS disabled below, an Instant is written as
                    // ISO-8601 text instead of a number.
                    addSerializer(Instant::class.java, InstantSerializer.INSTANCE)
                    // With READ_DATE_TIMESTAMPS_AS_NANOSECONDS disabled below, a numeric timestamp
                    // is read as milliseconds, so 1500 becomes 1.5 seconds after the epoch.
                    addDeserializer(Instant::class.java, InstantDeserializer.INSTANT)

                    // The serializer writes id.toString(), so the JSON value is the UUID's text,
                    // matching what the deserializer parses.
                    addSerializer(DriveDocumentId::class.java, { s: DriveDocumentId -> s.id.toString() }.toJsonSerializer())
                    addDeserializer(DriveDocumentId::class.java, { s: String -> DriveDocumentId(UUID.fromString(s)) }.toJsonDeserializer())
                    addKeyDeserializer(DriveDocumentId::class.java, { s: String -> DriveDocumentId(s) }.toKeyDeserializer())
                },
                JavaTimeModule(),
                kotlinModule {
                    // A JSON null for a collection property stays null instead of becoming empty,
                    // so a non-nullable collection parameter fails to bind.
                    disable(KotlinFeature.NullToEmptyCollection)
                    disable(KotlinFeature.NullToEmptyMap)
                    // An explicit JSON null does not fall back to the Kotlin default parameter
                    // value; only an absent property does.
                    disable(KotlinFeature.NullIsSameAsDefault)
                    // Reading a Kotlin object declaration can produce a separate instance rather
                    // than the object itself.
                    disable(KotlinFeature.SingletonSupport)
                    // Null elements inside a collection declared with non-null elements are
                    // accepted without an error.
                    disable(KotlinFeature.StrictNullChecks)
                }
            )
            .featuresToDisable(
                SerializationFeature.WRITE_DATES_AS_TIMESTAMPS,
                SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS,
                DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS
            )
    }

    /**
     * The Jackson 2 mapper built from the builder above. With
     * spring.http.converters.preferred-json-mapper=jackson2, Spring Boot puts it into the JSON
     * message converter of Spring MVC and of the Boot-built RestClients, so the id handling above
     * applies to REST bodies.
     */
    @Bean
    fun objectMapper(builder: Jackson2ObjectMapperBuilder): ObjectMapper = builder.build()

}
