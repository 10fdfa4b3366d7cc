/*
 * Resolves chapter fields in the GraphQL schema by turning each field request into a call on
 * ChapterApplicationService, and passes the caller's authContext from the request context to every
 * call. Top-level queries and mutations call the service directly. The nested child-chapter and
 * chapter-count fields go through named data loaders instead, and the batch functions for those
 * loaders are registered below as Spring beans. The name passed to getDataLoader must match the
 * name given to a DataLoaderFactory, so field fetchers and bean methods have to be changed
 * together.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.ChapterApplicationService
import de.braretix.wikiservice.business.model.ChapterDto
import de.braretix.wikiservice.business.model.WikiDto
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.graphql.generated.MutationCreateChapterArgs
import de.braretix.wikiservice.graphql.generated.MutationDeleteChapterArgs
import de.braretix.wikiservice.graphql.generated.MutationUpdateChapterArgs
import de.braretix.wikiservice.graphql.generated.QueryChapterArgs
import de.braretix.wikiservice.graphql.generated.QuerySubscribedChaptersArgs
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import graphql.schema.DataFetcher
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
internal class ChapterFetcher(
        @Autowired private val chapterApplicationService: ChapterApplicationService
) {
    val subscribedChapters = DataFetcher { env ->
        val args = QuerySubscribedChaptersArgs(env.arguments)
        // The cast assumes every request carries an AuthenticatedGraphQLContext; any other context
        // type throws ClassCastException before the service is reached.
        val ctx = env.context as AuthenticatedGraphQLContext
        chapterApplicationService.readSubscribedChapters(
                args.page,
                args.size,
                ctx.authContext
        )
    }

    val byId = DataFetcher { env ->
        val args = QueryChapterArgs(env.arguments)
        val ctx = env.context as AuthenticatedGraphQLContext
        chapterApplicationService.read(args.id, ctx.authContext)
    }

    /**
     * A chapter's children are loaded using the chapter's own id as the parent key. allByWiki uses
     * the same loader with a wiki id, so chapter and wiki parents in one request feed the same
     * getAllChildChapters function.
     */
    val allByChapter = DataFetcher {
        val context = it.context as AuthenticatedGraphQLContext
        context
                .getDataLoader<ParentId, List<ChapterDto>>(DataLoaderName.CHILD_CHAPTERS_LOADER)
                .load((it.source as ChapterDto).id)
    }

    val allByWiki = DataFetcher {
        val context = it.context as AuthenticatedGraphQLContext
        context
                .getDataLoader<ParentId, List<ChapterDto>>(DataLoaderName.CHILD_CHAPTERS_LOADER)
                .load((it.source as WikiDto).id)
    }

    /**
     * Returns the loader's future, not a number. Each wiki in a result list adds its id as a key,
     * and the factory's function receives these keys as the wikiIds collection passed to
     * countChaptersForWikis.
     */
    val countByWiki = DataFetcher {
        val context = it.context as AuthenticatedGraphQLContext
        context
                .getDataLoader<WikiId, Int>(DataLoaderName.WIKI_CHAPTER_COUNT_LOADER)
                .load((it.source as WikiDto).id)
    }

    @Bean
    fun childChapterDataLoaderFactory() =
            DataLoaderFactory<ParentId, List<ChapterDto>>(DataLoaderName.CHILD_CHAPTERS_LOADER) { parentIds, authContext ->
                chapterApplicationService.getAllChildChapters(parentIds, authContext)
            }

    @Bean
    fun chapterCountForWholeWikiDataLoaderFactory() =
            DataLoaderFactory<WikiId, Int>(DataLoaderName.WIKI_CHAPTER_COUNT_LOADER) { wikiIds, authContext ->
                chapterApplicationService.countChaptersForWikis(wikiIds, authContext)
            }

    /**
     * Unlike the fetchers above, the mutation fetchers are functions, so each call builds a new
     * DataFetcher instance.
     */
    fun create() = DataFetcher { env ->
        val args = MutationCreateChapterArgs(env.arguments)
        val ctx = env.context as AuthenticatedGraphQLContext
        chapterApplicationService.create(args.chapter, ctx.authContext)
    }

    fun update() = DataFetcher { env ->
        val args = MutationUpdateChapterArgs(env.arguments)
        val ctx = env.context as AuthenticatedGraphQLContext
        chapterApplicationService.update(args.id, args.chapter, ctx.authContext)
    }

    fun delete() = DataFetcher { env ->
        val args = MutationDeleteChapterArgs(env.arguments)
        val ctx = env.context as AuthenticatedGraphQLContext
        chapterApplicationService.delete(args.id, ctx.authContext)
    }
}
