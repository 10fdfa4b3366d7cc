/*
 * Holds a wiki's title, description and nullable cover image document id for creation or update.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.DriveDocumentId

data class CreateOrUpdateWikiDto(
    val title: String,
    val coverImageDocumentId: DriveDocumentId?,
    val description: String
)
