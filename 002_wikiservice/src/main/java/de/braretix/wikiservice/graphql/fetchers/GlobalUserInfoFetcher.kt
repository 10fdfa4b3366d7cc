/*
 * Serves user-level GraphQL fields: whether the caller may create a wiki, and the caller's stored
 * wiki overview settings, which a mutation can replace. Every fetcher reads an
 * AuthenticatedGraphQLContext and fails with ClassCastException under any other context type. The
 * mutation translates the generated GraphQL enums into the persistence model's nested enums before
 * handing them to the service.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.GlobalUserInfoApplicationService
import de.braretix.wikiservice.application.WikiOverviewApplicationService
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.generated.MutationSetWikiOverviewArgs
import de.braretix.wikiservice.graphql.generated.WikiOverviewDirection
import de.braretix.wikiservice.graphql.generated.WikiOverviewDisplay
import de.braretix.wikiservice.graphql.generated.WikiOverviewSort
import de.braretix.wikiservice.persistence.model.WikiOverview
import graphql.schema.DataFetcher
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
internal class GlobalUserInfoFetcher(
        @Autowired private val globalUserInfoApplicationService: GlobalUserInfoApplicationService,
        @Autowired private val wikiOverviewApplicationService: WikiOverviewApplicationService
) {
    val mayCreateWiki = DataFetcher<Boolean> { data ->
        val context = data.context as AuthenticatedGraphQLContext
        // Passes only the tenant id and the user taken from authContext, not the whole auth
        // context.
        globalUserInfoApplicationService.mayCreateWiki(context.authContext.tenantId, context.authContext.user)
    }

    val wikiOverview = DataFetcher<WikiOverview> { data ->
        val context = data.context as AuthenticatedGraphQLContext
        wikiOverviewApplicationService.getWikiOverview(context.authContext)
    }

    fun setWikiOverview() = DataFetcher<WikiOverview> { env ->
        val args = MutationSetWikiOverviewArgs(env.arguments)
        // Each when is an expression over a generated enum with no else branch. Adding a value to
        // the GraphQL enum therefore stops compilation until a matching branch is added here.
        // Values map by name; for example, TITLE becomes Sort.TITLE.
        val sort = when (args.sort) {
            WikiOverviewSort.SUBSCRIBED -> WikiOverview.Companion.Sort.SUBSCRIBED
            WikiOverviewSort.TITLE -> WikiOverview.Companion.Sort.TITLE
            WikiOverviewSort.UPDATED -> WikiOverview.Companion.Sort.UPDATED
        }
        val direction = when (args.direction) {
            WikiOverviewDirection.ASCENDING -> WikiOverview.Companion.Direction.ASCENDING
            WikiOverviewDirection.DESCENDING -> WikiOverview.Companion.Direction.DESCENDING

        }
        val display = when (args.display) {
            WikiOverviewDisplay.GRID -> WikiOverview.Companion.Display.GRID
            WikiOverviewDisplay.TABLE -> WikiOverview.Companion.Display.TABLE
        }
        val context = env.context as AuthenticatedGraphQLContext
        wikiOverviewApplicationService.setWikiOverview(context.authContext, sort, direction, display)
    }
}
