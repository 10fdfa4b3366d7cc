/*
 * Provides the system clock in the JVM default time zone as an injectable Spring Clock bean.
 */
package de.braretix.wikiservice.config

import java.time.Clock

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class ClockConfiguration {
    @Bean
    fun clock(): Clock {
        return Clock.systemDefaultZone()
    }
}
