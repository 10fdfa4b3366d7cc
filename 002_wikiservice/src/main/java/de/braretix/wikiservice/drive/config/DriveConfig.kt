/*
 * Provides the RestClient bean named driveRestClient, which other beans inject by that qualifier
 * to call the drive service's internal API.
 */
package de.braretix.wikiservice.drive.config

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.client.ClientHttpRequestInitializer
import org.springframework.web.client.RestClient

@Configuration
class DriveConfig {

    /**
     * The base URL comes from just.drive.api.internal and falls back to a localhost drive/internal
     * address. Every request passes through commonRequestInitializer and sends a JSON Content-Type
     * header by default.
     */
    @Bean("driveRestClient")
    fun driveRestClient(
        @Value("\${just.drive.api.internal:http://localhost:8080/drive/internal}")
        driveInternalUrl: String,
        @Qualifier("commonRequestInitializer") commonRequestInitializer: ClientHttpRequestInitializer,
        builder: RestClient.Builder
    ): RestClient =
        builder
            .requestInitializer(commonRequestInitializer)
            .baseUrl(driveInternalUrl)
            .defaultHeader("Content-Type", "application/json")
            .build()
}
