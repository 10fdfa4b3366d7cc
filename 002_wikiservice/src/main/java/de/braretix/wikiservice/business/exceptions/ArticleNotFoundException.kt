package de.braretix.wikiservice.business.exceptions

import de.braretix.wikiservice.model.ArticleId

/**
 * Without an id the message reads "ArticleId cannot be found"; there is no default.
 */
class ArticleNotFoundException(articleId: ArticleId?) :
    NotFoundException("${articleId ?: "ArticleId"} cannot be found")
