/*
 * Signals a missing article version; a null id prints as "ArticleVersionId" instead.
 */
package de.braretix.wikiservice.business.exceptions

import de.braretix.wikiservice.model.ArticleVersionId

class ArticleVersionNotFoundException(articleVersionId: ArticleVersionId? = null) :
    NotFoundException("${articleVersionId ?: "ArticleVersionId"} Version cannot be found")
