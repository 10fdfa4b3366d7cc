/*
 * Common contract for article and chapter entries in a wiki's table of contents. It places each
 * entry in the hierarchy through its parent, relative position and level, and makes it
 * translatable as a TableOfContentsElement.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.Translatable

import io.swagger.v3.oas.annotations.media.Schema

/**
 * Declares in the OpenAPI schema that a value of this interface is either an article entry or a
 * chapter entry.
 */
@Schema(
        anyOf = [
            TableOfContentsArticle::class,
            TableOfContentsChapter::class
        ]
)
interface TableOfContentsElement : Translatable<TableOfContentsElement> {
    val id: ItemId

    val title: String

    val wikiId: WikiId

    val parentId: ParentId

    val relativePosition: Int

    val level: Int

    val draft: Boolean
}
