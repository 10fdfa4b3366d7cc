/*
 * Binds cleanupAfter under the just.wiki prefix as raw text and parses it only when it is read.
 */
package de.braretix.wikiservice.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@ConfigurationProperties(prefix = "just.wiki")
@Configuration
class WikiConfigProperties {

    private var cleanupAfter: String? = null

    // Negative values are treated as not configured.
    fun getCleanupAfter(): Long? =
        cleanupAfter?.toLong(10)?.takeIf { it >= 0 }

    fun setCleanupAfter(expression: String?) {
        cleanupAfter = expression
    }
}
