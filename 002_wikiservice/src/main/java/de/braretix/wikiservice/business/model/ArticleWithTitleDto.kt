/*
 * Holds an article's id, wiki, parent and title in typed business-layer form.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.util.parentIdOf
import java.util.UUID

data class ArticleWithTitleDto(
    val id: ArticleId,
    val wikiId: WikiId,
    val parentId: ParentId,
    val title: String
) {
    /**
     * Takes the parent as a raw UUID plus an IdType and folds them into one ParentId through
     * parentIdOf.
     */
    @Suppress("unused")
    constructor(
        id: ArticleId,
        wikiId: WikiId,
        parentId: UUID,
        parentType: IdType,
        title: String
    ) : this(id, wikiId, parentIdOf(parentId, parentType), title)
}
