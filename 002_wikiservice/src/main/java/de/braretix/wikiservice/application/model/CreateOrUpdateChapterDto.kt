/*
 * Holds a chapter's title and typed parent for creation or update.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.ParentId

data class CreateOrUpdateChapterDto(
    val title: String,
    val parentId: ParentId
)
