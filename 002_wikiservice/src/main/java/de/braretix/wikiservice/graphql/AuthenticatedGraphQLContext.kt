/*
 * Holds the request's AuthContext alongside its DataLoaderRegistry as the GraphQL context, with
 * typed lookup of loaders.
 */
package de.braretix.wikiservice.graphql

import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import graphql.kickstart.execution.context.DefaultGraphQLContext
import org.dataloader.DataLoader
import org.dataloader.DataLoaderRegistry

class AuthenticatedGraphQLContext(
    val authContext: AuthContext,
    dataLoaderRegistry: DataLoaderRegistry
) : DefaultGraphQLContext(dataLoaderRegistry, emptyMap()) {

    /**
     * Looks up by name.name, the same string the builder registers under; an unregistered name
     * throws, and the cast to K and V is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    fun <K, V> getDataLoader(name: DataLoaderName): DataLoader<K, V> =
        dataLoaderRegistry.getDataLoader(name.name)
            ?: throw IllegalStateException("No dataloader found for ${name.name}")
}
