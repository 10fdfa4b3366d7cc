/*
 * Renders a TenantId as a string through its own toString.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.TenantId

private object TenantIdToString : (TenantId) -> String {
  override fun invoke(id: TenantId): String {
    return id.toString()
  }
}
