/*
 * Under the openapi profile, registers a bare Object as the bean named liquibase.
 */
package de.braretix.wikiservice.config

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile

@Configuration
@Profile("openapi")
class OpenApiLiquibasePlaceholderConfiguration {

    @Bean(name = ["liquibase"])
    fun liquibasePlaceholder(): Any = Any()
}
