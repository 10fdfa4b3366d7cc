/*
 * Lists the two outcomes an article update can report, carried in ArticleUpdateResultDto beside
 * the article.
 */
package de.braretix.wikiservice.application.model

enum class ArticleUpdateStatus {
    UPDATED,
    NO_CHANGES,
}
