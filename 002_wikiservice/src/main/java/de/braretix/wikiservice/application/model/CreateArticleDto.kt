/*
 * Carries new-article input: a plain-string parent id, title, content, text content and a draft
 * flag.
 */
package de.braretix.wikiservice.application.model

data class CreateArticleDto(
    val parentId: String,
    val title: String,
    val content: String,
    val textContent: String,
    val isDraft: Boolean,
)
