/*
 * Gives the text of a SearchableId, taken directly from its toString.
 */
package de.braretix.wikiservice.config

import de.braretix.search.shared.model.SearchableId

private object SearchableIdToString : (SearchableId) -> String {
  override fun invoke(id: SearchableId): String {
    return id.toString()
  }
}
