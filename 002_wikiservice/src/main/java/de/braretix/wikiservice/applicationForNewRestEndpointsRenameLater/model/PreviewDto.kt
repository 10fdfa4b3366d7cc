package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.model.ItemId
import java.time.Instant

/**
 * Common shape of the article and chapter previews of the new REST endpoints.
 */
abstract class PreviewDto<T : ItemId> {
    abstract val id: T
    abstract val title: String
    abstract val ancestors: List<AncestorDto>
    abstract val isSubscribed: Boolean
    abstract val updatedAt: Instant
}
