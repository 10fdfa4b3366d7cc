package de.braretix.wikiservice.model

import java.util.UUID

/**
 * Id of something that can be the parent of table-of-contents elements.
 */
interface ParentId {

    fun type(): IdType

    val id: UUID
}
