/*
 * Unchecked error rejecting an empty wiki title or description; open for subclassing.
 */
package de.braretix.wikiservice.business.exceptions

open class EmptyTitleOrDescriptionException : RuntimeException("Wiki titles and descriptions cannot be empty strings.")
