/*
 * Holds an article's identity, its place under a wiki or parent, its edit lock (start time and
 * editor) and its archive and deletion links. It also lets callers test against an injected clock
 * whether the edit lock has lapsed.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArchiveId
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId

import java.time.Clock
import java.time.Instant

data class Article(
    val id: ArticleId,
    var wikiId: WikiId,
    var parentId: ParentId = wikiId,
    var editingStartedAt: Instant? = null,
    var editingStartedBy: ProfileId? = null,
    val deletionId: DeletionId? = null,
    var archiveId: ArchiveId? = null,
    var relativePosition: Int? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    companion object {
        /**
         * Checks if there is currently no token or if it is expired.
         */
        fun Article.isEditTokenExpired(clock: Clock, maxEditingTokenDuration: Long): Boolean {
            val startedAt = editingStartedAt
            if (startedAt == null) {
                return true
            }
            val now = Instant.ofEpochMilli(clock.millis())
            // The comparison is strict. With maxEditingTokenDuration 600 and a start at 10:00:00,
            // exactly 10:10:00 still counts as valid and 10:10:01 as expired.
            return now > startedAt.plusSeconds(maxEditingTokenDuration)
        }
    }
}
