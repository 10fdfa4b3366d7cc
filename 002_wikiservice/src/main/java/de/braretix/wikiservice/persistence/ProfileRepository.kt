/*
 * Standard Spring Data CRUD access to profile rows, keyed by a Long id.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbProfile
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository interface ProfileRepository : JpaRepository<DbProfile, Long>
