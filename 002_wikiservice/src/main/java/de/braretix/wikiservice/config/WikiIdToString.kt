/*
 * Converts a WikiId to text by delegating to its toString.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.WikiId

private object WikiIdToString : (WikiId) -> String {
  override fun invoke(id: WikiId): String {
    return id.toString()
  }
}
