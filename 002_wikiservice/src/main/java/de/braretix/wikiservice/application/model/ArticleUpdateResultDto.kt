/*
 * Pairs the article returned by an update with a status telling whether the update changed it.
 */
package de.braretix.wikiservice.application.model

data class ArticleUpdateResultDto(
    val article: ArticleDto,
    val status: ArticleUpdateStatus,
)
