/*
 * Publishes this node's cluster position and the message source for wiki texts.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.ClusterPosition
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.support.ResourceBundleMessageSource

@Configuration
class WikiServiceConfiguration(
    @Value("\${service.clusterPosition:SECONDARY}") private val clusterPosition: String
) {

    @Bean
    fun clusterPosition() = when (clusterPosition) {
        "PRIMARY" -> ClusterPosition.PRIMARY
        else -> ClusterPosition.SECONDARY
    }

    @Bean
    fun wikiResourceBundle() = ResourceBundleMessageSource().apply {
        setBasename("wiki")
        setDefaultEncoding("UTF-8")
        // Unknown message codes return the code itself instead of throwing.
        setUseCodeAsDefaultMessage(true)
    }
}
