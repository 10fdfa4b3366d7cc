/*
 * Data object for a wiki's table of contents with its title, edit flag, chapter depth limit,
 * elements and optional translation metadata typed to itself.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.TableOfContentsElement
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.model.TranslationMetaData

data class TableOfContentsDto(
    val wikiId: WikiId,
    val title: String,
    val mayEdit: Boolean,
    val maxChapterDepth: Int,
    val items: List<TableOfContentsElement>,
    val translationMetaData: TranslationMetaData<TableOfContentsDto>?
)
