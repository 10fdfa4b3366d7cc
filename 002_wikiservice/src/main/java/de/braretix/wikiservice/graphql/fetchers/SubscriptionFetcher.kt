/*
 * Resolves the subscription fields of the GraphQL schema and the setSubscription mutation for the
 * current user. For wikis, the lookup goes through a named data loader, so requests for many wikis
 * can be served by one read over a list of WikiIds. Chapters and articles are instead read one by
 * one through the application service. Each fetcher takes the AuthContext from the request's
 * AuthenticatedGraphQLContext. The loader is registered as a Spring bean under
 * SUBSCRIPTION_LOADER, the same name byWikiIds uses to look it up.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.SubscriptionApplicationService
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ArticleWithTitleDto
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.SubscriptionDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.graphql.generated.MutationSetSubscriptionArgs
import de.braretix.wikiservice.model.WikiId

import graphql.schema.DataFetcher

import java.util.concurrent.CompletableFuture

import javax.annotation.ParametersAreNonnullByDefault

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
@ParametersAreNonnullByDefault
class SubscriptionFetcher @Autowired constructor(
    private val subscriptionApplicationService: SubscriptionApplicationService,
) {

    /**
     * Returns a future rather than a value: load only queues the wiki's id, and the result arrives
     * once the loader dispatches its batch.
     */
    val byWikiIds: DataFetcher<CompletableFuture<SubscriptionDto>> = DataFetcher { env ->
        val graphQLContext: AuthenticatedGraphQLContext = env.context
        val subscriptionDataLoader = graphQLContext
            .getDataLoader<WikiId, SubscriptionDto>(DataLoaderName.SUBSCRIPTION_LOADER)
        // The parent object of this field must be a WikiDto, or this typed read fails.
        val wiki: WikiDto = env.source
        subscriptionDataLoader.load(wiki.id)
    }

    val byChapterId: DataFetcher<SubscriptionDto> = DataFetcher { env ->
        val graphQLContext: AuthenticatedGraphQLContext = env.context
        val chapter: ChapterDto = env.source
        // The parent chapter's id is passed directly, so each chapter makes its own service call
        // with no batching.
        subscriptionApplicationService.read(chapter.id, graphQLContext.authContext)
    }

    val byArticleId: DataFetcher<SubscriptionDto> = DataFetcher { env ->
        val graphQLContext: AuthenticatedGraphQLContext = env.context
        val article: ArticleDto = env.source
        subscriptionApplicationService.read(article.id, graphQLContext.authContext)
    }

    val byArticleWithTitleId: DataFetcher<SubscriptionDto> = DataFetcher { env ->
        val graphQLContext: AuthenticatedGraphQLContext = env.context
        val articleWithTitle: ArticleWithTitleDto = env.source
        subscriptionApplicationService.read(articleWithTitle.id, graphQLContext.authContext)
    }

    val setSubscription: DataFetcher<SubscriptionDto> = DataFetcher { env ->
        val ctx = env.getContext<AuthenticatedGraphQLContext>()
        // The generated args class reads itemId and isSubscribed from the raw argument map. The
        // same service call handles both subscribing and unsubscribing, chosen by the boolean.
        val args = MutationSetSubscriptionArgs(env.arguments)
        subscriptionApplicationService.setSubscription(
            itemId = args.itemId,
            subscribe = args.isSubscribed,
            auth = ctx.authContext,
        )
    }

    @Bean
    fun subscriptionsByWikiDataLoaderFactory() = DataLoaderFactory<WikiId, SubscriptionDto>(
        name = DataLoaderName.SUBSCRIPTION_LOADER,
        loader = { ids: List<WikiId>, auth: AuthContext ->
            subscriptionApplicationService.read(
                wikiIds = ids,
                auth = auth,
            )
        }
    )
}
