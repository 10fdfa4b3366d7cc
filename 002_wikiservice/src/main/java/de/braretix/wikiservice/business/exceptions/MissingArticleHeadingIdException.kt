/*
 * Unchecked error for an article heading that lacks an id; open for subclassing.
 */
package de.braretix.wikiservice.business.exceptions

open class MissingArticleHeadingIdException : RuntimeException("A heading of the article is missing an id.")
