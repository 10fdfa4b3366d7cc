/*
 * Runs lookups against the shared search service through the injected connector and turns the
 * results into wiki-service DTOs. Drive and wiki searches each build a SearchParam, then
 * toResponseDto makes a second search for the distinct parent ids so that every result can carry
 * its parent's id, name and type. prosemirrorLinkStatus only checks, per link id, whether the
 * search service returns a result for it. The class keeps no state between calls.
 */
package de.braretix.wikiservice.application

import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import de.braretix.wikiservice.application.model.SearchResponseDto
import de.braretix.wikiservice.application.model.SearchResultDto.Companion.toDto
import de.braretix.wikiservice.application.model.SearchResultParentDto
import de.braretix.wikiservice.util.mapToSet
import org.springframework.stereotype.Service

@Service
class SearchApplicationService(
    private val searchServiceInternalConnector: SearchServiceInternalConnector
) {
    /**
     * Narrows the search by app (drive) through justApps rather than by search type.
     */
    fun searchDriveDocuments(profileId: ProfileId, tenantId: TenantId, name: String): SearchResponseDto {
        val searchParam =
            SearchParam(
                tenantId = tenantId,
                userId = profileId,
                justApps = setOf(JustApp.DRIVE),
                name = name
            )
        val searchResponse = searchServiceInternalConnector.search(searchParam)
        return searchResponse.toResponseDto(tenantId)
    }

    /**
     * Narrows the search by the three wiki search types instead of by app.
     */
    fun searchWikiElements(profileId: ProfileId, tenantId: TenantId, name: String): SearchResponseDto {
        val searchParam = SearchParam(
            tenantId = tenantId,
            userId = profileId,
            types = setOf(SearchType.WIKI_ARTICLE, SearchType.WIKI_CHAPTER, SearchType.WIKI_WIKI),
            name = name
        )
        val searchResponse = searchServiceInternalConnector.search(searchParam)
        return searchResponse.toResponseDto(tenantId)
    }

    fun prosemirrorLinkStatus(linkIds: Set<String>, tenantId: TenantId): Map<String, Boolean> {
        // Ids go out in chunks of at most 1000, so 2500 ids give three searches of 1000, 1000 and
        // 500; the results of all chunks are merged into one map keyed by canonical id.
        val searchResults = linkIds.chunked(1000).flatMap { chunk ->
            searchServiceInternalConnector
                .search(
                    SearchParam(
                        tenantId = tenantId,
                        ids = chunk.mapToSet { SearchableId.fromCanonicalId(it) },
                        // The limit is the chunk size so that all results for the given ids fit into
                        // one page and no pagination is needed here.
                        limit = chunk.size
                    )
                ).results
        }.associateBy {
            it.id.toCanonicalId()
        }
        // Every requested id gets an entry: true only if a result with the same canonical id came
        // back, so an id the search service did not return maps to false.
        return linkIds.associateWith { searchResults[it] != null }
    }

    private fun de.braretix.search.shared.model.SearchResponse.toResponseDto(tenantId: TenantId): SearchResponseDto {
        val searchResultsById = searchResultsById(tenantId)
        return SearchResponseDto(
            totalCount = totalCount,
            results = results.map {
                // A parent id missing from the lookup map simply leaves the result without a
                // parent instead of failing.
                val resultParent = it.parentId?.let { pId -> searchResultsById[pId.toCanonicalId()] }
                    ?.let { searchResultParent ->
                        SearchResultParentDto(
                            id = searchResultParent.id.toCanonicalId(),
                            name = searchResultParent.name,
                            type = searchResultParent.type
                        )
                    }
                it.toDto(parent = resultParent)
            }
        )
    }

    /**
     * Collects the distinct parent ids of this response and fetches them all in one search; when
     * no result has a parent, takeIf yields null, the search is skipped and orEmpty gives an empty
     * map.
     */
    private fun de.braretix.search.shared.model.SearchResponse.searchResultsById(tenantId: TenantId) =
        this.results.mapNotNull { result ->
            result.parentId
        }.toSet().takeIf {
            it.isNotEmpty()
        }?.let {
            searchServiceInternalConnector.search(
                SearchParam(
                    tenantId = tenantId,
                    ids = it
                )
            ).results.associateBy {
                it.id.toCanonicalId()
            }
        }.orEmpty()
}
