/*
 * Common contract for ids that expose a UUID and an IdType.
 */
package de.braretix.wikiservice.model

import java.util.UUID

interface ItemId {

    fun type(): IdType

    val id: UUID
}
