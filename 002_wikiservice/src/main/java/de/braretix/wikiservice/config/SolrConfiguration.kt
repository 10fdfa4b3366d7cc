/*
 * Builds one HTTP Solr client from the search URL property and publishes it as a Spring bean.
 */
package de.braretix.wikiservice.config

import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.impl.HttpSolrClient
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class SolrConfiguration @Autowired constructor(
    @Value("\${just.search.url:http://localhost:8983/solr/common}") solrUrl: String
) {
    /**
     * Created once per configuration instance; without the property, the URL defaults to the local
     * common core.
     */
    private val solrClient = HttpSolrClient.Builder(solrUrl).build()

    @Bean(destroyMethod = "close")
    fun solrClient(): SolrClient = solrClient
}
