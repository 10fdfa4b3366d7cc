/*
 * Starts the wiki service as a Spring Boot application. It turns on JPA auditing, async method
 * execution and binding of the wiki configuration properties, and it builds every JPA repository
 * through the custom repository factory bean.
 */
package de.braretix.wikiservice

import de.braretix.wikiservice.config.WikiConfigProperties
import de.braretix.wikiservice.persistence.impl.CustomRepositoryFactoryBean
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.boot.runApplication
import org.springframework.data.jpa.repository.config.EnableJpaAuditing
import org.springframework.data.jpa.repository.config.EnableJpaRepositories
import org.springframework.scheduling.annotation.EnableAsync

@SpringBootApplication(
    exclude = [
        UserDetailsServiceAutoConfiguration::class, // disable default in-memory user
    ],
)
@EnableJpaAuditing
@EnableJpaRepositories(
    repositoryFactoryBeanClass = CustomRepositoryFactoryBean::class,
)
@EnableAsync
@EnableConfigurationProperties(WikiConfigProperties::class)
class WikiServiceApplication

/**
 * Passes the command-line arguments through so they can override configured properties.
 */
fun main(args: Array<String>) {
    runApplication<WikiServiceApplication>(*args)
}
