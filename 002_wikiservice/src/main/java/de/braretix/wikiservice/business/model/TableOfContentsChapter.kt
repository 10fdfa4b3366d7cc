/*
 * Models one chapter entry of a wiki's table of contents: parent, relative position, nesting level
 * and draft flag, with only the title marked translatable. A companion extension builds an entry
 * from a Chapter and a caller-supplied level.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.model.TranslationMetaData

data class TableOfContentsChapter(
    override val id: ChapterId,
    override val wikiId: WikiId,
    override val parentId: ParentId,
    @TranslatableField
    override val title: String,
    override val relativePosition: Int,
    override val level: Int,
    override val draft: Boolean,
    override var translationMetaData: TranslationMetaData<out TableOfContentsElement>? = null
) : TableOfContentsElement {

    override fun translationId(): String {
        return id.toString()
    }

    /**
     * The generated copy shares the same translationMetaData reference rather than duplicating it.
     */
    override fun shallowCopy(): TableOfContentsChapter {
        return this.copy()
    }

    companion object {
        /**
         * Throws IllegalStateException when relativePosition is null; draft is always false and
         * translationMetaData starts null.
         */
        fun Chapter.toTableOfContentsChapter(level: Int): TableOfContentsChapter {
            return TableOfContentsChapter(
                id, wikiId, parentId, title, relativePosition
                    ?: error("RelativePosition must not be null"), level, false
            )
        }
    }
}
