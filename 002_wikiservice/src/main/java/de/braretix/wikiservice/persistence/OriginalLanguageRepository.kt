/*
 * Spring Data JPA repository that offers standard CRUD for DbOriginalLanguage entities keyed by
 * String.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbOriginalLanguage

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface OriginalLanguageRepository : JpaRepository<DbOriginalLanguage, String>
