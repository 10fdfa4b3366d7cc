/*
 * Exports wiki articles in two ways. The first is a paged metadata listing from the search
 * service. The second is exportProsemirror, which returns one string per article from
 * ArticleService after checking read access to every wiki involved. At startup, init copies the
 * injected domain prefix into companion fields for static access and derives a URL prefix from it.
 */
package de.braretix.wikiservice.application

import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SortBy
import de.braretix.search.shared.model.SortDirection
import de.braretix.search.shared.model.TenantId
import de.braretix.wikiservice.application.model.ArticleExportDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.AdminService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.WikiId

import jakarta.annotation.PostConstruct

import java.time.Instant
import java.util.Date

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class ExportApplicationService(
    private val searchServiceInternalConnector: SearchServiceInternalConnector,
    private val articleService: ArticleService,
    private val adminService: AdminService,
    @Value("\${just.common.system.domainprefix:}")
    private var injectedDomainPrefix: String
) {

    /**
     * Static holders stay "" until init has run on the bean, so anything read earlier sees empty
     * prefixes.
     */
    companion object {
        @JvmStatic
        var domainPrefix = ""
            private set
        @JvmStatic
        var urlPrefix = ""
            private set
    }

    @PostConstruct
    fun init() {
        domainPrefix = injectedDomainPrefix
        // With prefix P the URL prefix becomes "P/just"; an empty prefix gives an empty URL
        // prefix.
        urlPrefix = if (domainPrefix == "") {
            ""
        } else {
            "$domainPrefix/just"
        }
    }

    fun exportArticles(
        modifiedAfter: Instant?,
        offset: Int,
        limit: Int,
        authContext: AuthContext
    ): List<ArticleExportDto> {
        // Wiki-layer ids are rewrapped in the search module's ProfileId and TenantId types. No
        // wiki read check runs here; the search request carries the caller's profile and tenant
        // instead.
        val profileId = ProfileId(authContext.user.id)
        val tenantId = TenantId(authContext.tenantId.id)
        // A null modifiedAfter is passed on as a null Date.
        val modifiedAfterDate = if (modifiedAfter == null) null else Date.from(modifiedAfter)
        return searchServiceInternalConnector
            .search(
                SearchParam(
                    tenantId = tenantId,
                    profileId = profileId,
                    types = setOf(SearchType.WIKI_ARTICLE),
                    modifiedAfter = modifiedAfterDate,
                    descending = true,
                    offset = offset,
                    limit = limit,
                    sortBy = SortBy.MODIFY_DATE,
                    sortDirection = SortDirection.DESC
                )
            )
            .results
            .map { ArticleExportDto.fromSearchResult(it) }
    }

    fun exportProsemirror(articleIds: List<ArticleId>, authContext: AuthContext): Map<ArticleId, String> =
        articleService.findWikiIdsForArticles(articleIds).map { WikiId(it.second) }.toSet().also {
            authContext.checkReadWikis(it)
        }.run {
            // Links in the export are resolved against the caller's tenant origin.
            articleService.exportArticles(articleIds, adminService.getTenantBaseURL(authContext.tenantId))
        }
}
