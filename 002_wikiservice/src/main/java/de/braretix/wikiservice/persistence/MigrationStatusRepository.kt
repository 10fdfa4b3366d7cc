package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.MigrationStatus
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

/**
 * Plain JPA access to MigrationStatus rows keyed by a String id.
 */
@Repository
interface MigrationStatusRepository: JpaRepository<MigrationStatus, String>
