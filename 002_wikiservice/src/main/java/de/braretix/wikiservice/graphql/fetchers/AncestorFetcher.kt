/*
 * Resolves ancestor lists for articles, titled articles and chapters through one shared batching
 * loader. Each fetcher reads the parentId of its source object and queues it on the
 * ANCESTOR_LOADER taken from the request's AuthenticatedGraphQLContext. The bean registers the
 * factory whose batch function asks AncestorApplicationService for all queued ids at once, using
 * the request's AuthContext.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.AncestorApplicationService
import de.braretix.wikiservice.application.model.AncestorDto
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ArticleWithTitleDto
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.model.ParentId
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import java.util.concurrent.CompletableFuture
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class AncestorFetcher @Autowired constructor(
    private val ancestorApplicationService: AncestorApplicationService
) {
    /**
     * The source must be an ArticleDto, or the cast throws.
     */
    val byArticleId = DataFetcher<CompletableFuture<List<AncestorDto>>> { env ->
        val parentId = (env.getSource() as ArticleDto).parentId
        loadAncestorDtos(env, parentId)
    }
    val byArticleWithTitleId = DataFetcher<CompletableFuture<List<AncestorDto>>> { env ->
        val parentId = (env.getSource() as ArticleWithTitleDto).parentId
        loadAncestorDtos(env, parentId)
    }
    val byChapterId = DataFetcher<CompletableFuture<List<AncestorDto>>> { env ->
        val parentId = (env.getSource() as ChapterDto).parentId
        loadAncestorDtos(env, parentId)
    }

    @Bean
    fun ancestorDataLoaderFactory(): DataLoaderFactory<ParentId, List<AncestorDto>> {
        // Ids are deduplicated before the service call. The factory then maps each queued id back
        // to its list and gives null for any id the service leaves out.
        return DataLoaderFactory(
            DataLoaderName.ANCESTOR_LOADER
        ) { parentIds: List<ParentId>, authCtx: AuthContext ->
            ancestorApplicationService.getAncestors(parentIds.toSet(), authCtx)
        }
    }

    private fun loadAncestorDtos(env: DataFetchingEnvironment, parentId: ParentId): CompletableFuture<List<AncestorDto>> {
        val context = env.getContext<AuthenticatedGraphQLContext>()
        val dataLoader = context.getDataLoader<ParentId, List<AncestorDto>>(DataLoaderName.ANCESTOR_LOADER)
        // Returns a pending future. The lookup runs only when the loader is dispatched, and then
        // it batches every id queued so far.
        return dataLoader.load(parentId)
    }
}
