/*
 * Standard Spring Data CRUD access to user group rows, keyed by UUID.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbUserGroup
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface UserGroupRepository : JpaRepository<DbUserGroup, UUID>
