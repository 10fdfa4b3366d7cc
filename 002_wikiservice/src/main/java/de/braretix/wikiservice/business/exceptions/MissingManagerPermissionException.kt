/*
 * Unchecked error whose message names the wiki left without a manager; open for subclassing.
 */
package de.braretix.wikiservice.business.exceptions

import de.braretix.wikiservice.model.WikiId

open class MissingManagerPermissionException(id: WikiId) : java.lang.RuntimeException("There has to be at least one manager for the wiki $id")
