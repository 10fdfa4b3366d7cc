/*
 * Unchecked error for repeated heading ids within one article; open for subclassing.
 */
package de.braretix.wikiservice.business.exceptions

open class DuplicateArticleHeadingIdException : RuntimeException("Two or more headings of the article have the same id.")
