/*
 * Unchecked error rejecting an empty chapter title; open for subclassing.
 */
package de.braretix.wikiservice.business.exceptions

open class EmptyChapterTitleException : RuntimeException("Chapter titles cannot be empty strings.")
