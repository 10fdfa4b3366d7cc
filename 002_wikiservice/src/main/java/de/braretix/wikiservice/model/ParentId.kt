package de.braretix.wikiservice.model

import de.braretix.wikiservice.util.parentIdOf
import java.util.UUID

/**
 * Id of something that can be the parent of table-of-contents elements.
 */
interface ParentId {

    fun type(): IdType

    val id: UUID

    companion object {
        /**
         * Reads the "TYPE,uuid" form that toString of WikiId and ChapterId writes.
         */
        fun deserialize(value: String): ParentId = parentIdOf(value)
    }
}
