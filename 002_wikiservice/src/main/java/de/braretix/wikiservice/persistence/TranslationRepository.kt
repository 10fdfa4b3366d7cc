/*
 * Spring Data derived queries that read or delete translations by item ids given as strings,
 * optionally narrowed to one language; deleteByItemIdIn removes every language.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbTranslation
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface TranslationRepository : JpaRepository<DbTranslation, UUID> {

    fun findByLanguageAndItemIdIn(language: String, itemIds: Set<String>): List<DbTranslation>
    fun deleteByItemIdIn(itemIds: Set<String>)
    fun deleteByLanguageAndItemIdIn(language: String, itemIds: Set<String>)
}
