/*
 * Turns a ProfileId into a string by calling its toString.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.ProfileId

private object ProfileIdToString : (ProfileId) -> String {
  override fun invoke(id: ProfileId): String {
    return id.toString()
  }
}
