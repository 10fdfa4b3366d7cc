package de.braretix.wikiservice.util

import de.braretix.wikiservice.persistence.model.DbWikiOverview
import org.springframework.data.domain.Sort

/**
 * Chapters are listed by title unless a caller asks otherwise.
 */
val chapterDefaultSort: Sort = Sort.by(Sort.Direction.ASC, "title")

/**
 * The wiki overview sort key as a Sort over the fields of a WikiPreview.
 */
fun DbWikiOverview.Companion.Sort.getSort(direction: DbWikiOverview.Companion.Direction): Sort {
    val property = when (this) {
        DbWikiOverview.Companion.Sort.SUBSCRIBED -> "isSubscribed"
        DbWikiOverview.Companion.Sort.TITLE -> "title"
        DbWikiOverview.Companion.Sort.UPDATED -> "updatedAt"
    }
    return when (direction) {
        DbWikiOverview.Companion.Direction.ASCENDING -> Sort.by(Sort.Direction.ASC, property)
        DbWikiOverview.Companion.Direction.DESCENDING -> Sort.by(Sort.Direction.DESC, property)
    }
}
