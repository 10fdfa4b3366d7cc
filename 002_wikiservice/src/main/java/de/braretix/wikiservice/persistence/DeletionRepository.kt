/*
 * Spring Data JPA repository for DbDeletion records keyed by UUID; its derived query returns those
 * deleted strictly before the given instant.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbDeletion

import java.time.Instant
import java.util.UUID

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface DeletionRepository : JpaRepository<DbDeletion, UUID> {

    fun findAllByDeletedAtBefore(deletedBefore: Instant): Set<DbDeletion>
}
