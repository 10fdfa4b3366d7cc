/*
 * Signals a missing wiki; a null id prints as "WikiId" instead.
 */
package de.braretix.wikiservice.business.exceptions

import de.braretix.wikiservice.model.WikiId

class WikiNotFoundException(wikiId: WikiId? = null) : NotFoundException("${wikiId ?: "WikiId"} cannot be found")
