package de.braretix.wikiservice.business.exceptions

import de.braretix.wikiservice.model.ArticleId

/**
 * Without an id the message reads "ArticleId cannot be found".
 */
class ArticleNotFoundException(articleId: ArticleId? = null) :
    NotFoundException("${articleId ?: "ArticleId"} cannot be found")
