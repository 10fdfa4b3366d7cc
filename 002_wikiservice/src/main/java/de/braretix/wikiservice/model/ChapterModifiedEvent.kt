/*
 * Spring application event whose source is the modified chapter's id.
 */
package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

data class ChapterModifiedEvent(
    val id: ChapterId,
) : ApplicationEvent(id)
