/*
 * Resolves wiki queries and mutations: a single wiki by id, a paged list, the wiki that owns an
 * article or chapter, and create, update and delete. Each fetcher reads its arguments through a
 * generated args class or takes the parent object. It then makes one call on
 * WikiApplicationService with the request's AuthContext. No data loader is used, so each nested
 * wiki lookup costs one service call.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.WikiApplicationService
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.generated.MutationCreateWikiArgs
import de.braretix.wikiservice.graphql.generated.MutationDeleteWikiArgs
import de.braretix.wikiservice.graphql.generated.MutationUpdateWikiArgs
import de.braretix.wikiservice.graphql.generated.QueryWikiArgs
import de.braretix.wikiservice.graphql.generated.QueryWikisArgs

import graphql.schema.DataFetcher

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class WikiFetcher @Autowired constructor(
    private val wikiApplicationService: WikiApplicationService,
) {

    val byId: DataFetcher<WikiDto> = DataFetcher { environment ->
        val args = QueryWikiArgs(environment.arguments)
        val ctx: AuthenticatedGraphQLContext = environment.context
        wikiApplicationService.read(args.id, ctx.authContext)
    }

    val wikis: DataFetcher<List<WikiDto>> = DataFetcher { env ->
        val args = QueryWikisArgs(env.arguments)
        val ctx: AuthenticatedGraphQLContext = env.context
        // Arguments are passed by position (the filter flag, then page, then size), so they must
        // match the service's parameter order.
        wikiApplicationService.getWikis(
            args.onlySubscribedWikis,
            args.page,
            args.size,
            ctx.authContext,
        )
    }

    val byArticleId: DataFetcher<WikiDto> = DataFetcher { env ->
        val article = env.getSource<ArticleDto>()
        // The wiki is found through the article's own wikiId field, not through the article id.
        val wikiId = article.wikiId
        val ctx: AuthenticatedGraphQLContext = env.context
        wikiApplicationService.read(wikiId, ctx.authContext)
    }

    val byChapterId: DataFetcher<WikiDto> = DataFetcher { env ->
        val chapter = env.getSource<ChapterDto>()
        // As with articles, a chapter resolves its wiki through its wikiId.
        val wikiId = chapter.wikiId
        val ctx: AuthenticatedGraphQLContext = env.context
        wikiApplicationService.read(wikiId, ctx.authContext)
    }

    val create: DataFetcher<WikiDto> = DataFetcher { env ->
        val ctx: AuthenticatedGraphQLContext = env.context

        val args = MutationCreateWikiArgs(env.arguments)
        wikiApplicationService.create(args.wiki, ctx.authContext)
    }

    val update: DataFetcher<WikiDto> = DataFetcher { env ->
        val args = MutationUpdateWikiArgs(env.arguments)
        val ctx: AuthenticatedGraphQLContext = env.context

        wikiApplicationService.update(args.id, args.wiki, ctx.authContext)
    }

    val delete: DataFetcher<WikiDto> = DataFetcher { env ->
        val args = MutationDeleteWikiArgs(env.arguments)
        val ctx: AuthenticatedGraphQLContext = env.context

        // Delete returns a WikiDto rather than a flag, unlike the table-of-contents update.
        wikiApplicationService.delete(args.id, ctx.authContext)
    }
}
