/*
 * Converts a ChapterId to a string through its toString.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.ChapterId

private object ChapterIdToString : (ChapterId) -> String {
  override fun invoke(id: ChapterId): String {
    return id.toString()
  }
}
