/*
 * Holds the indexable fields of a searchable item without its content, and marks it as a metadata
 * update through its index type. Converting it to a full-update document copies every field in
 * order and adds the given content, so both kinds of document can be built from one set of
 * metadata.
 */
package de.braretix.search.shared.model

import java.time.Instant

/**
 * nameSort defaults to name, evaluated when the object is constructed.
 */
data class JustSocialMetadataAtomicUpdateSolrDocument(
    override val id: SearchableId,
    val name: String,
    val app: JustApp,
    val modifiedDate: Instant,
    val publicationDate: Instant,
    val tenantId: TenantId? = null,
    val visibleByParentId: SearchableId? = null,
    val visibleForRoles: Set<String>? = null,
    val restrictedVisibleForParentId: SearchableId? = null,
    val restrictedVisibleForRoles: Set<String>? = null,
    val nameSort: String = name,
    val rootParentId: SearchableId? = null,
    val tags: List<String>? = null,
    val searchableAdditionalData: Map<String, String> = mapOf(),
    val unsearchableAdditionalData: Map<String, String> = mapOf(),
    val searchType: SearchType? = null,
    val writableForRoles: Set<String>? = null,
    val wikiId: SearchableId? = null,
    val heirarchicalParentId: SearchableId? = null,
    val breadCrumbId: SearchableId? = null,
    val draft: Boolean = false,
    val archivedAt: Instant? = null,
) : JustSocialSolrDocument {

    companion object {
        /**
         * Returned by indexType for every instance of this class.
         */
        const val INDEX_TYPE = "metadataUpdate"
    }

    override val indexType: String
        get() = INDEX_TYPE

    fun toFullUpdateSolrDocument(content: String?): JustSocialFullUpdateSolrDocument {
        // Arguments are positional, so their order must follow the constructor's parameter order;
        // content goes between nameSort and rootParentId.
        return JustSocialFullUpdateSolrDocument(
            id,
            name,
            app,
            modifiedDate,
            publicationDate,
            tenantId,
            visibleByParentId,
            visibleForRoles,
            restrictedVisibleForParentId,
            restrictedVisibleForRoles,
            nameSort,
            content,
            rootParentId,
            tags,
            searchableAdditionalData,
            unsearchableAdditionalData,
            searchType,
            writableForRoles,
            wikiId,
            heirarchicalParentId,
            breadCrumbId,
            draft,
            archivedAt,
        )
    }
}
