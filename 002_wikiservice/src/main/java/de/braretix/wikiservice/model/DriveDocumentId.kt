package de.braretix.wikiservice.model

import java.util.UUID

/**
 * Id of a drive document, e.g. a wiki's cover image; tagged DRIVE_DOCUMENT.
 */
class DriveDocumentId : AbstractId {

    @Suppress("unused")
    constructor() : super()

    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    override fun type(): IdType {
        return IdType.DRIVE_DOCUMENT
    }
}
