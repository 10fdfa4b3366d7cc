/*
 * Holds separate Long counts for chapters, articles and archived articles.
 */
package de.braretix.wikiservice.application.model

data class ContentCountDto(
    val chapterCount: Long,
    val articleCount: Long,
    val archivedArticleCount: Long,
)
