/*
 * Resolves article-related GraphQL queries, mutations and nested fields by turning the execution
 * environment into calls on ArticleApplicationService. Top-level operations parse their arguments
 * with the generated Args classes, take the caller's auth context from the
 * AuthenticatedGraphQLContext and return the service result directly. Nested fields instead fetch
 * a named DataLoader from the same context and enqueue the parent object's id, returning a future.
 * The four bean methods supply the batch functions registered under those loader names. Every
 * fetcher expects the execution context to be an AuthenticatedGraphQLContext.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.ArticleApplicationService
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ArticleHeadingDto
import de.braretix.wikiservice.application.model.ArticleVersionDto
import de.braretix.wikiservice.application.model.ArticleWithTitleDto
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.graphql.generated.MutationCreateArticleArgs
import de.braretix.wikiservice.graphql.generated.MutationDeleteArticleArgs
import de.braretix.wikiservice.graphql.generated.MutationDeleteArticleEditingTokenArgs
import de.braretix.wikiservice.graphql.generated.MutationMoveArticleArgs
import de.braretix.wikiservice.graphql.generated.MutationUpdateArticleArgs
import de.braretix.wikiservice.graphql.generated.MutationUpdateArticleEditingTokenArgs
import de.braretix.wikiservice.graphql.generated.QueryArticleArgs
import de.braretix.wikiservice.graphql.generated.QueryArticleVersionArgs
import de.braretix.wikiservice.graphql.generated.QuerySubscribedArticlesArgs
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId

import graphql.schema.DataFetcher

import java.util.concurrent.CompletableFuture

import org.dataloader.DataLoader
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class ArticleFetcher @Autowired constructor(
    private val articleApplicationService: ArticleApplicationService
) {

    /**
     * Registers the batch function behind CHILD_ARTICLES_LOADER, which receives the whole list of
     * queued parent ids together with the auth context. Both allByWiki and allByChapter load
     * through this name, so their keys share one loader.
     */
    @Bean
    fun childArticlesByChapterParentsDataLoaderFactory() = DataLoaderFactory(DataLoaderName.CHILD_ARTICLES_LOADER) { parentIds: List<ParentId>, authContext ->
        articleApplicationService.readByParentIds(parentIds, authContext)
    }

    /**
     * Batch source for ARTICLE_VERSIONS_LOADER; articleVersionsByArticleId queues ids into it.
     */
    @Bean
    fun articleVersionsByArticleIdsDataLoaderFactory() = DataLoaderFactory(DataLoaderName.ARTICLE_VERSIONS_LOADER) { articleIds: List<ArticleId>, authContext ->
        articleApplicationService.readArticleVersions(articleIds, authContext)
    }

    /**
     * Batch source for ARTICLE_HEADINGS_LOADER, used by headingsByArticleId.
     */
    @Bean
    fun headingsByArticleIdsDataLoaderFactory() = DataLoaderFactory(DataLoaderName.ARTICLE_HEADINGS_LOADER) { articleIds: List<ArticleId>, authContext ->
        articleApplicationService.readHeadings(articleIds, authContext)
    }

    /**
     * Batch source for WIKI_ARTICLE_COUNT_LOADER; countByWiki queues one wiki id per resolved wiki
     * and receives an Int per key.
     */
    @Bean
    fun articleCountForWholeWikiDataLoaderFactory() = DataLoaderFactory(DataLoaderName.WIKI_ARTICLE_COUNT_LOADER) { wikiIds: List<WikiId>, authContext ->
        articleApplicationService.countArticlesForWikis(wikiIds, authContext)
    }

    /**
     * Top-level article lookup; preferDraft is passed through unchanged, so the service decides
     * whether a draft or the published article comes back.
     */
    val byId = DataFetcher<ArticleDto> { env ->
        val args = QueryArticleArgs(env.arguments)
        // The auth context is handed to every service call, so permission checks happen in the
        // service rather than here.
        val authContext = env.getContext<AuthenticatedGraphQLContext>().authContext

        articleApplicationService.read(args.id, args.preferDraft, authContext)
    }

    /**
     * Resolves a single article from one of its version ids rather than from the article id.
     */
    val byVersionId = DataFetcher<ArticleDto> { env ->
        val args = QueryArticleVersionArgs(env.arguments)
        val authContext = env.getContext<AuthenticatedGraphQLContext>().authContext

        articleApplicationService.readArticleByVersionId(args.id, authContext)
    }

    /**
     * Paging is passed straight through; page and size are not checked here.
     */
    val subscribedArticles = DataFetcher<List<ArticleWithTitleDto>> { env ->
        val args = QuerySubscribedArticlesArgs(env.arguments)
        val authContext = env.getContext<AuthenticatedGraphQLContext>().authContext

        articleApplicationService.readSubscribedArticles(args.page, args.size, authContext)
    }

    /**
     * Runs once per article in the result, but load only queues the id. The versions for all
     * queued articles are read together when the loader dispatches, and each future completes with
     * its own list.
     */
    val articleVersionsByArticleId = DataFetcher<CompletableFuture<List<ArticleVersionDto>>> { env ->
        val loader: DataLoader<ArticleId, List<ArticleVersionDto>> = env.getContext<AuthenticatedGraphQLContext>().getDataLoader(DataLoaderName.ARTICLE_VERSIONS_LOADER)

        // The source is the parent ArticleDto this field hangs under; its id is the loader key.
        loader.load(env.getSource<ArticleDto>().id)
    }

    val headingsByArticleId = DataFetcher<CompletableFuture<List<ArticleHeadingDto>>> { env ->
        val loader: DataLoader<ArticleId, List<ArticleHeadingDto>> = env.getContext<AuthenticatedGraphQLContext>().getDataLoader(DataLoaderName.ARTICLE_HEADINGS_LOADER)

        loader.load(env.getSource<ArticleDto>().id)
    }

    /**
     * Uses the wiki's id as the key for the child-articles loader, so wiki ids end up in the same
     * batch list as the chapter ids queued by allByChapter.
     */
    val allByWiki = DataFetcher<CompletableFuture<List<ArticleDto>>> { env ->
        val loader: DataLoader<WikiId, List<ArticleDto>> = env.getContext<AuthenticatedGraphQLContext>().getDataLoader(DataLoaderName.CHILD_ARTICLES_LOADER)

        loader.load(env.getSource<WikiDto>().id)
    }

    /**
     * Same queuing pattern, but each key resolves to a single count instead of a list.
     */
    val countByWiki = DataFetcher<CompletableFuture<Int>> { env ->
        val loader: DataLoader<WikiId, Int> = env.getContext<AuthenticatedGraphQLContext>().getDataLoader(DataLoaderName.WIKI_ARTICLE_COUNT_LOADER)

        loader.load(env.getSource<WikiDto>().id)
    }

    /**
     * The chapter's id is the parent key; all chapters in one response are read in a single batch.
     */
    val allByChapter = DataFetcher<CompletableFuture<List<ArticleDto>>> { env ->
        val loader: DataLoader<ParentId, List<ArticleDto>> = env.getContext<AuthenticatedGraphQLContext>().getDataLoader(DataLoaderName.CHILD_ARTICLES_LOADER)

        loader.load(env.getSource<ChapterDto>().id)
    }

    /**
     * Unlike the query fields above, each mutation is a function, so every call returns a new
     * DataFetcher instance.
     */
    fun create() = DataFetcher<ArticleDto> { env ->
        val args = MutationCreateArticleArgs(env.arguments)
        val authContext = env.getContext<AuthenticatedGraphQLContext>().authContext

        articleApplicationService.create(args.article, authContext)
    }

    fun update() = DataFetcher<ArticleDto> { env ->
        val args = MutationUpdateArticleArgs(env.arguments)
        val authContext = env.getContext<AuthenticatedGraphQLContext>().authContext

        articleApplicationService.update(args.id, args.article, authContext)
    }

    /**
     * toParent is the target parent; the service returns the moved article.
     */
    fun move() = DataFetcher<ArticleDto> { env ->
        val args = MutationMoveArticleArgs(env.arguments)
        val authContext = env.getContext<AuthenticatedGraphQLContext>().authContext

        articleApplicationService.move(args.id, args.toParent, authContext)
    }

    /**
     * The deleted article is returned as the mutation result.
     */
    fun delete() = DataFetcher<ArticleDto> { env ->
        val args = MutationDeleteArticleArgs(env.arguments)
        val authContext = env.getContext<AuthenticatedGraphQLContext>().authContext

        articleApplicationService.delete(args.id, authContext)
    }

    /**
     * Returns only a Boolean from the service; no article data is sent back for editing-token
     * changes.
     */
    fun updateEditingToken() = DataFetcher<Boolean> { env ->
        val args = MutationUpdateArticleEditingTokenArgs(env.arguments)
        val authContext = env.getContext<AuthenticatedGraphQLContext>().authContext

        articleApplicationService.updateEditingToken(args.id, authContext)
    }

    /**
     * Counterpart of updateEditingToken; it uses the same id argument and auth context.
     */
    fun deleteEditingToken() = DataFetcher<Boolean> { env ->
        val args = MutationDeleteArticleEditingTokenArgs(env.arguments)
        val authContext = env.getContext<AuthenticatedGraphQLContext>().authContext

        articleApplicationService.deleteEditingToken(args.id, authContext)
    }
}
