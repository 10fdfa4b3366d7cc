/*
 * Holds every indexed field of one search document as an immutable value and can split it into two
 * partial documents that share its id: one with every field except content, and one with only
 * content. The secondary constructor maps wiki-style names onto the primary fields. It leaves
 * visibleByParentId, the restricted-visibility fields, rootParentId, tags and both additional-data
 * maps at their defaults. nameSort falls back to name when it is not supplied.
 */
package de.braretix.search.shared.model

import java.time.Instant

/**
 * Solr document class containing all fields. Use {@link #toMetadataAtomicUpdateSolrDocument()} and
 * {@link #toContentAtomicUpdateSolrDocument()} to get its atomic update representations.
 */
data class JustSocialFullUpdateSolrDocument(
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
    val content: String? = null,
    val rootParentId: SearchableId? = null,
    val tags: List<String>? = null,

    val searchableAdditionalData: Map<String, String> = emptyMap(),
    val unsearchableAdditionalData: Map<String, String> = emptyMap(),

    val searchType: SearchType? = null,
    val writableForRoles: Set<String>? = null,
    val wikiId: SearchableId? = null,
    val heirarchicalParentId: SearchableId? = null,
    val breadCrumbId: SearchableId? = null,
    val draft: Boolean = false,
    val archivedAt: Instant? = null,
) : JustSocialSolrDocument {

    /**
     * Takes the names the wiki uses: title becomes name (and so nameSort), updatedAt the
     * modifiedDate, createdAt the publicationDate and visibleForRoleIds the visibleForRoles.
     */
    constructor(
        id: SearchableId,
        title: String,
        app: JustApp,
        searchType: SearchType,
        updatedAt: Instant,
        createdAt: Instant,
        tenantId: TenantId? = null,
        visibleForRoleIds: Set<String>? = null,
        writableForRoleIds: Set<String>? = null,
        wikiId: SearchableId? = null,
        heirarchicalParentId: SearchableId? = null,
        breadCrumbId: SearchableId? = null,
        draft: Boolean = false,
        content: String? = null,
        archivedAt: Instant? = null,
    ) : this(
        id = id,
        name = title,
        app = app,
        modifiedDate = updatedAt,
        publicationDate = createdAt,
        tenantId = tenantId,
        visibleForRoles = visibleForRoleIds,
        content = content,
        searchType = searchType,
        writableForRoles = writableForRoleIds,
        wikiId = wikiId,
        heirarchicalParentId = heirarchicalParentId,
        breadCrumbId = breadCrumbId,
        draft = draft,
        archivedAt = archivedAt,
    )

    /**
     * Always returns the companion constant, so every instance reports "fullIndex" whatever its
     * field values.
     */
    override val indexType: String
        get() = INDEX_TYPE

    companion object {
        const val INDEX_TYPE = "fullIndex"
    }

    /**
     * Copies every field except content, and passes them by position, so this order must match the
     * metadata class's parameter order. Several neighbours share a type: the SearchableId? fields
     * visibleByParentId, restrictedVisibleForParentId, rootParentId, wikiId, heirarchicalParentId
     * and breadCrumbId, and the Set<String>? role fields. Reordering any of them would still
     * compile but would put values in the wrong fields.
     */
    fun toMetadataAtomicUpdateSolrDocument() =
        JustSocialMetadataAtomicUpdateSolrDocument(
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

    /**
     * Carries only the id and content. A null content is passed through unchanged.
     */
    fun toContentAtomicUpdateSolrDocument() =
        JustSocialContentAtomicUpdateSolrDocument(id, content)
}
