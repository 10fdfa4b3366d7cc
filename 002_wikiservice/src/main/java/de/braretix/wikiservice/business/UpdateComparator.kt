/*
 * Orders Article and Chapter items by their relativePosition, treating any other item as position
 * 0.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.Chapter

/**
 * Sorts wiki updates based on their relativePosition.
 */
class UpdateComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val positionA: Comparable<*>? = when (a) {
      is Article -> a.relativePosition
      is Chapter -> a.relativePosition
      else -> 0
    }

    val positionB: Comparable<*>? = when (b) {
      is Article -> b.relativePosition
      is Chapter -> b.relativePosition
      else -> 0
    }

    // compareValues ranks a null position before any non-null one, and two nulls as equal.
    return compareValues(positionA, positionB)
  }
}
