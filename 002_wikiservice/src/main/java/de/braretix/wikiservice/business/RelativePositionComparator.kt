/*
 * Sorts articles and chapters together in one ascending order by their relative positions.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.persistence.model.DbArticle
import de.braretix.wikiservice.persistence.model.Chapter
import de.braretix.wikiservice.persistence.model.DeletionFlagModel

// Orders articles and chapters by relative position; any other model counts as position 0.
class RelativePositionComparator : Comparator<DeletionFlagModel> {
    override fun compare(a: DeletionFlagModel, b: DeletionFlagModel): Int {
        // Both sides use the same mapping, so an article and a chapter compare directly.
        val relativePositionA = when (a) {
            is DbArticle -> a.relativePosition
            is Chapter -> a.relativePosition
            else -> 0
        }
        val relativePositionB = when (b) {
            is DbArticle -> b.relativePosition
            is Chapter -> b.relativePosition
            else -> 0
        }
        // Article at 3 versus chapter at 1 gives a positive result, so the chapter comes first;
        // equal positions give 0.
        return compareValues(relativePositionA, relativePositionB)
    }
}
