/*
 * Tells whether an update changed the article, or matched its published version or its current
 * draft.
 */
package de.braretix.wikiservice.business.model

enum class ArticleUpdateResult {
    Updated,
    NoDifferencesFromPublishedVersion,
    NoDifferencesFromCurrentDraft,
}
