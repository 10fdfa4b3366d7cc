/*
 * Unchecked error rejecting an empty article title; open for subclassing.
 */
package de.braretix.wikiservice.business.exceptions

open class EmptyArticleTitleException : RuntimeException("Article titles cannot be empty strings.")
