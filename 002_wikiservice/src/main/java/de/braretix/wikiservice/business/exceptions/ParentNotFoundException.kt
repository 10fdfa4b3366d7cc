/*
 * Signals a missing parent; a null id prints as "ParentId" instead.
 */
package de.braretix.wikiservice.business.exceptions

import de.braretix.wikiservice.model.ParentId

class ParentNotFoundException(parentId: ParentId? = null) : NotFoundException("${parentId ?: "ParentId"} cannot be found")
