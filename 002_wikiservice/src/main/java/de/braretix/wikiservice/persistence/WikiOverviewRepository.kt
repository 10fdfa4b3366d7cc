/*
 * Standard Spring Data CRUD access to wiki overview rows, keyed by a Long id.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbWikiOverview
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
public interface WikiOverviewRepository : JpaRepository<DbWikiOverview, Long>
