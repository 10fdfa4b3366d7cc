/*
 * Resolves table-of-contents fields in three ways: a query by explicit id, nested lookups under a
 * wiki or chapter using the parent's id, and an update mutation that returns a Boolean. Every call
 * forwards the request's AuthContext to the application service.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.TableOfContentsApplicationService
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.TableOfContentsDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.generated.MutationUpdateTableOfContentsArgs
import de.braretix.wikiservice.graphql.generated.QueryTableOfContentsArgs

import graphql.schema.DataFetcher

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class TableOfContentsFetcher @Autowired constructor(
    private val tableOfContentsApplicationService: TableOfContentsApplicationService,
) {
    val byId: DataFetcher<TableOfContentsDto> = DataFetcher { env ->
        val args = QueryTableOfContentsArgs(env.arguments)
        val ctx: AuthenticatedGraphQLContext = env.context
        tableOfContentsApplicationService.read(args.id, ctx.authContext)
    }

    val byWikiId: DataFetcher<TableOfContentsDto> = DataFetcher { env ->
        val ctx: AuthenticatedGraphQLContext = env.context
        // The parent wiki's id is the lookup key, so each wiki in a result triggers its own
        // service call.
        val wiki: WikiDto = env.source
        tableOfContentsApplicationService.read(wiki.id, ctx.authContext)
    }

    val byChapterId: DataFetcher<TableOfContentsDto> = DataFetcher { env ->
        val ctx: AuthenticatedGraphQLContext = env.context
        val chapterTOC: ChapterDto = env.source
        tableOfContentsApplicationService.read(chapterTOC.id, ctx.authContext)
    }

    /**
     * Unlike the other members, this is a function, so each call builds a new DataFetcher
     * instance.
     */
    fun update(): DataFetcher<Boolean> = DataFetcher { env ->
        val args = MutationUpdateTableOfContentsArgs(env.arguments)
        val ctx: AuthenticatedGraphQLContext = env.context
        // The whole table-of-contents input is handed to the service unchanged.
        tableOfContentsApplicationService.update(args.tableOfContents, ctx.authContext)
    }
}
