/*
 * Maps a search hit to an article export record, turning its ids into typed article and wiki ids
 * and its modify date into an Instant.
 */
package de.braretix.wikiservice.application.model

import de.braretix.search.shared.model.SearchResult
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.WikiId
import java.time.Instant

data class ArticleExportDto(
	val id: ArticleId,
	val wikiId: WikiId,
	val title: String,
	val textContent: String,
	val updatedAt: Instant,
) {
	companion object {
		/**
		 * The hit's parentId becomes the wiki id, and checkNotNull throws IllegalStateException
		 * when a hit has none.
		 */
		fun fromSearchResult(searchResult: SearchResult): ArticleExportDto {
			return ArticleExportDto(
				id = ArticleId(searchResult.id.toCanonicalId()),
				wikiId = WikiId(checkNotNull(searchResult.parentId).toCanonicalId()),
				title = searchResult.name,
				textContent = searchResult.content,
				updatedAt = searchResult.modifyDate.toInstant(),
			)
		}
	}
}
