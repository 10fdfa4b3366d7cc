/*
 * Persists MigrationStatus entities under String ids and adds one JPQL bulk update that sets
 * updatedAt on the rows whose migration matches.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.MigrationStatus
import java.time.Instant
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
interface MigrationStatusRepository: JpaRepository<MigrationStatus, String> {
    /**
     * Writes updatedAt directly; on a save the auditing listener would set it to the current time.
     */
    @Transactional
    @Modifying
    @Query("UPDATE MigrationStatus m SET m.updatedAt = :updatedAt WHERE m.migration = :migration")
    fun setUpdatedAt(@Param("migration") migration: String, @Param("updatedAt") updatedAt: Instant)
}
