/*
 * Pages through the ids of all articles by projecting a.id, without loading whole DbArticle rows.
 * Because the result is a Page, a count query also runs for the total.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbArticle

import java.util.UUID

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository

@Repository
interface LinkMigrationRepository : JpaRepository<DbArticle, UUID> {

    @Query("SELECT a.id FROM DbArticle a")
    fun findAllArticleIds(pageable: Pageable): Page<UUID>
}
