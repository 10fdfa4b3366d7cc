/*
 * Answers three per-wiki permission questions for the current user: whether they manage the wiki,
 * whether they may write to it, and whether they may read its article version history. Each of the
 * three fetchers queues the wiki's id on a named data loader and returns a future. Each named
 * loader is declared below as a Spring bean whose lambda checks a whole list of WikiIds in one
 * service call. The fetcher and the bean for a permission must share the same DataLoaderName for
 * the lookup to find the loader.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.UserInfoApplicationService
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.model.WikiId

import graphql.schema.DataFetcher

import java.util.concurrent.CompletableFuture

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class UserInfoFetcher @Autowired constructor(
    private val userInfoApplicationService: UserInfoApplicationService,
) {

    val isManager = DataFetcher<CompletableFuture<Boolean>> { data ->
        val ctx = data.getContext<AuthenticatedGraphQLContext>()
        val loader = ctx.getDataLoader<WikiId, Boolean>(DataLoaderName.IS_MANAGER_LOADER)
        // The wiki comes from the local context, not the source, so the enclosing field's fetcher
        // must set a WikiDto as local context.
        val wiki = data.getLocalContext<WikiDto>()
        loader.load(wiki.id)
    }


    val isWriter = DataFetcher<CompletableFuture<Boolean>> { data ->
        val ctx = data.getContext<AuthenticatedGraphQLContext>()
        val loader = ctx.getDataLoader<WikiId, Boolean>(DataLoaderName.IS_WRITER_LOADER)
        val wiki = data.getLocalContext<WikiDto>()
        loader.load(wiki.id)
    }

    val mayReadArticleVersionHistory = DataFetcher<CompletableFuture<Boolean>> { data ->
        val ctx = data.getContext<AuthenticatedGraphQLContext>()
        val loader = ctx.getDataLoader<WikiId, Boolean>(DataLoaderName.MAY_READ_ARTICLE_VERSION_HISTORY)
        val wiki = data.getLocalContext<WikiDto>()
        loader.load(wiki.id)
    }

    @Bean
    fun isManagerDataLoaderFactory() = DataLoaderFactory<WikiId, Boolean>(
        name = DataLoaderName.IS_MANAGER_LOADER,
        loader = { ids: List<WikiId>, ctx: AuthContext ->
            userInfoApplicationService.isManager(ids, ctx.user)
        },
    )

    @Bean
    fun isWriterDataLoaderFactory() = DataLoaderFactory<WikiId, Boolean>(
        name = DataLoaderName.IS_WRITER_LOADER,
        loader = { ids: List<WikiId>, ctx: AuthContext ->
            userInfoApplicationService.isWriter(ids, ctx.user)
        },
    )

    @Bean
    fun mayReadArticleVersionHistoryDataLoaderFactory() = DataLoaderFactory<WikiId, Boolean>(
        name = DataLoaderName.MAY_READ_ARTICLE_VERSION_HISTORY,
        loader = { ids: List<WikiId>, ctx: AuthContext ->
            userInfoApplicationService.mayReadArticleVersionHistory(ids, ctx)
        },
    )
}
