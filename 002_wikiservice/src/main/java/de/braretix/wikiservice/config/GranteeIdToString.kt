/*
 * Produces the string form of a GranteeId from its toString.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.GranteeId

private object GranteeIdToString : (GranteeId) -> String {
  override fun invoke(id: GranteeId): String {
    return id.toString()
  }
}
