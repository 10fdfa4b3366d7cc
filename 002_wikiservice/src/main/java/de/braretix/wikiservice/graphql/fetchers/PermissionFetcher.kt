/*
 * Resolves a wiki's permissions field through a data loader keyed by wiki id. It also registers,
 * as a Spring bean, the factory whose function asks PermissionApplicationService for the
 * permissions of a whole collection of wiki ids at once.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.PermissionApplicationService
import de.braretix.wikiservice.business.model.PermissionDto
import de.braretix.wikiservice.business.model.WikiDto
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.model.WikiId
import graphql.schema.DataFetcher
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
internal class PermissionFetcher(
        @Autowired private val permissionApplicationService: PermissionApplicationService
) {
    val permissions = DataFetcher {
        val context = it.context as AuthenticatedGraphQLContext
        // The source must be a WikiDto, so this fetcher only works on a field nested under a wiki;
        // any other source makes the cast throw.
        context.getDataLoader<WikiId, List<PermissionDto>>(DataLoaderName.PERMISSIONS_LOADER)
                .load((it.source as WikiDto).id)
    }

    @Bean
    fun permissionsByWikiDataLoaderFactory() =
            DataLoaderFactory<WikiId, List<PermissionDto>>(DataLoaderName.PERMISSIONS_LOADER) { wikiIds, authCtx ->
                permissionApplicationService.getPermissionsForWikis(wikiIds, authCtx)
            }
}
