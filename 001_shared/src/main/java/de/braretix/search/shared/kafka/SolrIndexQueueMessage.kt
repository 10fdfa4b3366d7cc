package de.braretix.search.shared.kafka

import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId

/**
 * The value of a record on an index queue topic, as JSON of [SharedSearchObjectMapper].
 * FULL_INDEX asks to load and index [id]; REINDEX asks to queue every id of [types], of all
 * tenants when [tenantId] is null.
 */
data class SolrIndexQueueMessage(
    val action: Action,
    val id: SearchableId? = null,
    val types: Set<SearchType> = emptySet(),
    val tenantId: TenantId? = null,
) {
    enum class Action {
        FULL_INDEX,
        REINDEX,
    }

    companion object {
        fun fullIndex(id: SearchableId) = SolrIndexQueueMessage(Action.FULL_INDEX, id = id)
    }
}
