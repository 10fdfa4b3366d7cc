/*
 * Builds the internal search connector against the configured base URL plus "/internal". Unless
 * another SearchConfigProvider bean exists, it also builds a provider whose nextSearchEnabled flag
 * is fetched through that connector and reused for one minute. The private Cache keeps the last
 * loaded value and the time of that load, and get() reloads it when it is empty or stale.
 */
package de.braretix.search.shared.config

import de.braretix.search.shared.SearchConfigProvider
import de.braretix.search.shared.SearchServiceInternalConnector
import io.micrometer.observation.annotation.Observed
import java.time.Duration
import java.time.Instant
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.context.annotation.Bean
import org.springframework.web.reactive.function.client.WebClient

class SearchServiceInternalConnectorConfiguration {
    @Bean
    @Observed
    fun searchServiceInternalConnector(
        @Value("\${just.search.service.baseUrl}") searchBaseUrl: String,
        webClient: WebClient.Builder,
    ): SearchServiceInternalConnector {
        return SearchServiceInternalConnector("$searchBaseUrl/internal", webClient)
    }

    @Bean
    @ConditionalOnMissingBean(SearchConfigProvider::class)
    fun searchConfigProvider(searchServiceInternalConnector: SearchServiceInternalConnector): SearchConfigProvider {
        return object : SearchConfigProvider {
            private val enabledCache =
                Cache<Boolean>(Duration.ofMinutes(1).toMillis()) {
                    searchServiceInternalConnector.isNextSearchEnabled()
                }

            override val nextSearchEnabled: Boolean
                get() = enabledCache.get()
        }
    }

    companion object {
        private class Cache<T>(
            private val cacheDurationInMs: Long,
            private val loader: () -> T,
        ) {
            private var cached: T? = null
            private var timestamp = Instant.now()

            fun get(): T {
                // A null cached value forces a load on the first call, whatever the initial
                // timestamp is. With 60000 ms and a load at t=0, a call at t=59 s reuses the value
                // and a call at t=61 s reloads it.
                if (cached == null || timestamp.plusMillis(cacheDurationInMs).isBefore(Instant.now())) {
                    // The timestamp is taken before the loader runs, so the one-minute window
                    // counts from the start of the load.
                    timestamp = Instant.now()
                    cached = loader()
                }
                // A loader that returns null makes this throw IllegalStateException instead of
                // returning null.
                return cached ?: error("Unexpected cache is null.")
            }
        }
    }
}
