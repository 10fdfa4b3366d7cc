/*
 * Builds a fresh GraphQL context for each servlet request. It resolves the caller's AuthContext
 * from the Spring Security authentication and has every injected factory create a dataloader bound
 * to that AuthContext. It then wraps the AuthContext and the filled registry in an
 * AuthenticatedGraphQLContext.
 */
package de.braretix.wikiservice.graphql

import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthContextResolver
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import graphql.kickstart.execution.context.GraphQLKickstartContext
import graphql.kickstart.servlet.context.DefaultGraphQLServletContextBuilder
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.dataloader.DataLoaderRegistry
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component

@Component
class AuthenticatedGraphQLContextBuilder(
    private val authContextResolver: AuthContextResolver,
    private val dataLoaderFactories: List<DataLoaderFactory<*, *>>,
) : DefaultGraphQLServletContextBuilder() {

    override fun build(
        httpServletRequest: HttpServletRequest,
        httpServletResponse: HttpServletResponse
    ): GraphQLKickstartContext {
        // The AuthContext is built the same way as for REST handlers, from the request's
        // authentication; a request without one is rejected before any dataloaders are built.
        val context = authContextResolver.resolve(SecurityContextHolder.getContext().authentication)

        // The registry is rebuilt for each request, so loader caches are never shared between
        // requests or callers.
        return AuthenticatedGraphQLContext(context, buildDataLoaderRegistry(context))
    }

    /**
     * Each loader is keyed by its factory's name.name string, which
     * AuthenticatedGraphQLContext.getDataLoader uses for lookup.
     */
    private fun buildDataLoaderRegistry(authContext: AuthContext): DataLoaderRegistry =
        DataLoaderRegistry().also { dataLoaderRegistry ->
            dataLoaderFactories.forEach {
                dataLoaderRegistry.register(it.name.name, it.create(authContext))
            }
        }
}
