/*
 * Groups, for one wiki and one parent, a list of table-of-contents elements with a maximum chapter
 * depth kept beside them.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.TableOfContentsElement
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId

data class ChapterContentDto(
    val wikiId: WikiId,
    val parentId: ParentId,
    val maxChapterDepth: Int,
    val items: List<TableOfContentsElement>,
)
