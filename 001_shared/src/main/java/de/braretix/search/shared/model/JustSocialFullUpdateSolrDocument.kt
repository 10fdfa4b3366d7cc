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
) : JustSocialSolrDocument {
    /**
     * Same value for every instance; the companion constant lets callers read it without a
     * document.
     */
    override val indexType: String
        get() = INDEX_TYPE

    companion object {
        const val INDEX_TYPE = "fullIndex"
    }

    /**
     * Carries every field except content, which goes only through
     * toContentAtomicUpdateSolrDocument; a field added to this class must be passed on by one of
     * the two.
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
        )

    /**
     * Carries only id and content, so this update holds none of the metadata fields.
     */
    fun toContentAtomicUpdateSolrDocument() =
        JustSocialContentAtomicUpdateSolrDocument(id, content)
}
