package de.braretix.search.shared.model

import java.util.Date

/**
 * A search request to the search service. Everything but [tenantId] is optional; empty sets and
 * null values leave that filter unset, and a null [limit] or [offset] leaves paging to the search
 * service. [userId] and [profileId] both name the user the search runs for; each is sent as given.
 */
data class SearchParam(
    val tenantId: TenantId,
    val userId: ProfileId? = null,
    val profileId: ProfileId? = null,
    val justApps: Set<JustApp> = emptySet(),
    val types: Set<SearchType> = emptySet(),
    val name: String? = null,
    val ids: Set<SearchableId> = emptySet(),
    val limit: Int? = null,
    val offset: Int? = null,
    val modifiedAfter: Date? = null,
    val descending: Boolean = false,
    val sortBy: SortBy? = null,
    val sortDirection: SortDirection? = null,
)
