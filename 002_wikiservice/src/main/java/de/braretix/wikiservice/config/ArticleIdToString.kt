/*
 * Renders an ArticleId as text by delegating to its toString.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.ArticleId

private object ArticleIdToString : (ArticleId) -> String {
  override fun invoke(id: ArticleId): String {
    return id.toString()
  }
}
