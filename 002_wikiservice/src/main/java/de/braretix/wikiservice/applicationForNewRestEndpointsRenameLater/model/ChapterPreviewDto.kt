/*
 * Builds a chapter preview from a persisted Chapter by combining the entity's id, title and update
 * time with a subscription flag and ancestor list supplied by the caller. The extension returns
 * null instead of a preview when the chapter has no updatedAt, so callers get a nullable result.
 */
package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.persistence.model.Chapter
import java.time.Instant

data class ChapterPreviewDto(
        override val id: ChapterId,
        override val title: String,
        override val ancestors: List<AncestorDto>,
        override val isSubscribed: Boolean,
        override val updatedAt: Instant
) : PreviewDto<ChapterId>() {
    companion object {
        fun Chapter.toPreviewDto(isSubscribed: Boolean, ancestors: List<AncestorDto>) =
                updatedAt?.let {
                    ChapterPreviewDto(
                            id = ChapterId(checkNotNull(this.id)),
                            title = this.title,
                            ancestors = ancestors,
                            isSubscribed = isSubscribed,
                            updatedAt = it
                    )
                }
    }
}
