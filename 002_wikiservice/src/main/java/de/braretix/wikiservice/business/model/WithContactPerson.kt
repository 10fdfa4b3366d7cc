package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ProfileId

/**
 * Marker interface for entities that are associated with a contact person.
 */
interface WithContactPerson {
    /**
     * The profile of the contact person (if present).
     */
    val contactPerson: ProfileId?
}
