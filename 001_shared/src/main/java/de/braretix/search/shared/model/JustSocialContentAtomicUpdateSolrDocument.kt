package de.braretix.search.shared.model

/**
 * Atomic update of the content of a document only; a null content is passed on as is.
 */
data class JustSocialContentAtomicUpdateSolrDocument(
    override val id: SearchableId,
    val content: String?,
) : JustSocialSolrDocument {

    companion object {
        const val INDEX_TYPE = "contentUpdate"
    }

    override val indexType: String
        get() = INDEX_TYPE
}
