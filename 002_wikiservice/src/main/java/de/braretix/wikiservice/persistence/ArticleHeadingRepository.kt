/*
 * Stores and reads article headings, keyed by heading id together with article id, so equal
 * heading ids in different articles do not collide.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbArticleHeading
import de.braretix.wikiservice.persistence.model.DbArticleHeadingId

import java.util.UUID

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
interface ArticleHeadingRepository : JpaRepository<DbArticleHeading, DbArticleHeadingId> {

    /**
     * Derived query giving one article's headings in ascending sortOrder; an article without
     * headings gives an empty list.
     */
    fun findByArticleIdOrderBySortOrderAsc(articleId: UUID): List<DbArticleHeading>

    /**
     * A bulk delete, so headings saved right after it with the same ids are inserted anew.
     */
    @Modifying
    @Query("DELETE FROM DbArticleHeading h WHERE h.articleId = :articleId")
    fun deleteAllByArticleId(@Param("articleId") articleId: UUID)
}
