/*
 * Archive identifier built on AbstractId and tagged with IdType.ARCHIVE.
 */
package de.braretix.wikiservice.model

import java.util.UUID

class ArchiveId : AbstractId {

    constructor(id: UUID): super(id)

    constructor(id: String): super(id)

    /**
     * Each call generates a new random UUID.
     */
    constructor(): super(UUID.randomUUID())

    override fun type(): IdType {
        return IdType.ARCHIVE
    }

}
