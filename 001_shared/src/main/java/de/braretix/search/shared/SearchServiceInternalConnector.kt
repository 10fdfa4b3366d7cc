/*
 * Blocking HTTP client for an internal search service. A WebClient is built once with the base URL
 * and one shared Jackson mapper for encoding and decoding. It sends GET requests for the version
 * and the next-search flag, and POST requests for deleting, indexing and searching. Every call
 * waits for its answer with block().
 */
package de.braretix.search.shared

import de.braretix.search.shared.kafka.SharedSearchObjectMapper
import de.braretix.search.shared.model.JustSocialSolrDocument
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchResponse
import de.braretix.search.shared.model.SearchableId
import org.slf4j.LoggerFactory
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.MediaType
import org.springframework.http.codec.json.Jackson2JsonDecoder
import org.springframework.http.codec.json.Jackson2JsonEncoder
import org.springframework.web.reactive.function.client.WebClient

class SearchServiceInternalConnector(
	searchInternalBaseUrl: String,
	webClientBuilder: WebClient.Builder
) {

	/**
	 * Request bodies and response bodies both go through SharedSearchObjectMapper, so
	 * serialization matches on both sides.
	 */
	private val webClient = webClientBuilder.baseUrl(searchInternalBaseUrl)
		.codecs { configurer ->
			configurer.defaultCodecs().jackson2JsonEncoder(
				Jackson2JsonEncoder(SharedSearchObjectMapper, MediaType.APPLICATION_JSON)
			)
			configurer.defaultCodecs().jackson2JsonDecoder(
				Jackson2JsonDecoder(SharedSearchObjectMapper, MediaType.APPLICATION_JSON)
			)
		}
		.defaultHeader(
			"Accept",
			"application/json"
		).build()

	/**
	 * The Accept header set here replaces the default application/json one for this request.
	 */
	fun getVersion(): String {
		// A failed request and an empty body both give "", so callers cannot tell the two cases
		// apart.
		return webClient.get()
			.uri("/version")
			.header("Accept", "text/plain")
			.retrieve()
			.bodyToMono(object : ParameterizedTypeReference<String>() {})
			.doOnError { LOG.error("Error while retrieving version", it) }
			.onErrorReturn("")
			.block() ?: ""
	}

	/**
	 * Returns false both when the flag is off and when the service cannot be reached.
	 */
	fun isNextSearchEnabled(): Boolean {
		return webClient.get()
			.uri("/nextSearchEnabled")
			.header("Accept", "application/json")
			.retrieve()
			.bodyToMono(object : ParameterizedTypeReference<Boolean>() {})
			.doOnError { LOG.error("Error while retrieving nextSearchEnabled", it) }
			.onErrorReturn(false)
			.block() ?: false
	}

	/**
	 * The text body is read only to wait until the request completes and is then discarded. Errors
	 * are logged, and then block() rethrows them to the caller.
	 */
	fun deleteSolrDocuments(ids: List<SearchableId>) {
		webClient.post()
			.uri("/deleteSolrDocuments")
			.bodyValue(ids)
			.header("Accept", "text/plain")
			.retrieve()
			.bodyToMono(object : ParameterizedTypeReference<String>() {})
			.doOnError { LOG.error("Error while deleting solr documents", it) }
			.block()
	}

	/**
	 * Behaves like deleteSolrDocuments, waiting for completion and rethrowing any error after it
	 * is logged.
	 */
	fun indexSolrDocuments(solrDocuments: List<JustSocialSolrDocument>) {
		webClient.post()
			.uri("/indexSolrDocuments")
			.bodyValue(solrDocuments)
			.header("Accept", "text/plain")
			.header("Content-Type", "application/json")
			.retrieve()
			.bodyToMono(object : ParameterizedTypeReference<String>() {})
			.doOnError { LOG.error("Error while indexing solr documents", it) }
			.block()
	}

	/**
	 * Blocks until answered; errors are logged, then rethrown by block(). An empty body is an
	 * error too.
	 */
	fun search(searchParam: SearchParam): SearchResponse {
		return webClient.post()
			.uri("/search")
			.bodyValue(searchParam)
			.header("Content-Type", "application/json")
			.retrieve()
			.bodyToMono(object : ParameterizedTypeReference<SearchResponse>() {})
			.doOnError { LOG.error("Error while searching", it) }
			.block() ?: error("Empty search response")
	}

	companion object {
		private val LOG = LoggerFactory.getLogger(SearchServiceInternalConnector::class.java)
	}
}
