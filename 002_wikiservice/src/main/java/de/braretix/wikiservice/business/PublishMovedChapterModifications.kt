/*
 * Publishes a ChapterModifiedEvent for each chapter through the AncestorService's event publisher
 * when invoked.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ChapterModifiedEvent
import de.braretix.wikiservice.persistence.model.Chapter

internal class PublishMovedChapterModifications(
    private val chaptersToUpdate: Set<Chapter>,
    private val service: AncestorService
) : () -> Unit {

    override fun invoke() {
        // Chapters with a null id are skipped, and each remaining raw id is wrapped in a
        // ChapterId.
        chaptersToUpdate
            .mapNotNull { it.id }
            .forEach { service.applicationEventPublisher.publishEvent(ChapterModifiedEvent(ChapterId(it))) }

    }
}
