package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ProfileId

/**
 * Marker for entities that have an `updatedBy` field, that tracks the last person (profile), who changed the entity.
 */
interface WithUpdatedBy {
    /**
     * This is non-null, so every implementor must always name a last modifier.
     */
    val updatedBy: ProfileId
}
