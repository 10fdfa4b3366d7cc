/*
 * Maps an ArticleVersionId to text using nothing but its own toString.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.model.ArticleVersionId

private object ArticleVersionIdToString : (ArticleVersionId) -> String {
  override fun invoke(id: ArticleVersionId): String {
    return id.toString()
  }
}
