/*
 * Spring Data JPA repository that offers standard CRUD for DbConfig entities keyed by ConfigId.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.model.ConfigId
import de.braretix.wikiservice.persistence.model.DbConfig

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface ConfigRepository : JpaRepository<DbConfig, ConfigId>
