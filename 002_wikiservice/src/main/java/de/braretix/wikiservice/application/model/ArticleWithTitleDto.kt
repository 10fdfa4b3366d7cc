/*
 * Carries an article's id, wiki id, parent id and title as typed ids; a secondary constructor
 * builds the same object from plain UUIDs.
 */
package de.braretix.wikiservice.application.model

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
    val title: String,
) {
    /**
     * Wraps each raw UUID in its id type; parentIdOf receives parentId together with parentType to
     * produce the ParentId value.
     */
    constructor(
        id: UUID,
        wikiId: UUID,
        parentId: UUID,
        parentType: IdType,
        title: String,
    ) : this(
        id = ArticleId(id),
        wikiId = WikiId(wikiId),
        parentId = parentIdOf(parentId, parentType),
        title = title,
    )
}
