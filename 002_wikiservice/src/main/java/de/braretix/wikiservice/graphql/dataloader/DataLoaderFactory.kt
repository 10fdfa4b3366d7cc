/*
 * Builds a per-request DataLoader that runs the batch function asynchronously with the caller's
 * AuthContext and returns the values in key order.
 */
package de.braretix.wikiservice.graphql.dataloader

import de.braretix.wikiservice.authorization.AuthContext
import java.util.concurrent.CompletableFuture
import org.dataloader.DataLoader

class DataLoaderFactory<K, V>(val name: DataLoaderName, private val batchLoader: (List<K>, AuthContext) -> Map<K, V?>) {
    fun create(authContext: AuthContext): DataLoader<K, V?> {
        val loader = org.dataloader.DataLoaderFactory.newDataLoader<K, V> { keys ->
            CompletableFuture.supplyAsync {
                val batchLoaded = batchLoader(keys, authContext)
                // Keys missing from the returned map become null, so there is still exactly one
                // result per key.
                keys.map { batchLoaded[it] }.toList()
            }
        }

        return loader as DataLoader<K, V?>
    }
}
