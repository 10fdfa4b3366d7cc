/*
 * Signals a missing chapter; a null id prints as "ChapterId" instead.
 */
package de.braretix.wikiservice.business.exceptions

import de.braretix.wikiservice.model.ChapterId

class ChapterNotFoundException(chapterId: ChapterId? = null) :
    NotFoundException("${chapterId ?: "ChapterId"} cannot be found")
