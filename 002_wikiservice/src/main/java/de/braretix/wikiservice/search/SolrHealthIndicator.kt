/*
 * Reports whether Solr is reachable to Spring Boot health checks by pinging the injected client.
 * An exception from the ping marks the service DOWN instead of propagating.
 */
package de.braretix.wikiservice.search

import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.impl.HttpSolrClient
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status
import org.springframework.stereotype.Service

@Service
class SolrHealthIndicator
@Autowired
constructor(private val solrClient: SolrClient) : AbstractHealthIndicator("Solr ping health check failed") {

    override fun doHealthCheck(builder: Health.Builder) {
        // The smart cast makes baseURL readable; other client types report no baseUrl detail.
        if (solrClient is HttpSolrClient) {
            builder.withDetail("baseUrl", solrClient.baseURL)
        }

        try {
            val response = solrClient.ping()
            // Only status 0 counts as UP; a ping answering 500 gives DOWN, with 500 kept as the
            // detail.
            val status = if (response.status == 0) Status.UP else Status.DOWN
            builder.status(status)
                .withDetail("status", response.status)
        } catch (e: Exception) {
            // Falls back to toString() when the exception has no message.
            builder.status(Status.DOWN)
                .withDetail("error", e.message ?: e.toString())
        }
    }
}
