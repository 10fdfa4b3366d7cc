/*
 * Spring Data JPA repository giving standard CRUD and paging operations for archives keyed by
 * UUID.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbArchive
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface ArchiveRepository : JpaRepository<DbArchive, UUID>
