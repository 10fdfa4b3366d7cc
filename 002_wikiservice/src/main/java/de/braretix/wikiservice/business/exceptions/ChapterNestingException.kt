/*
 * Unchecked error for invalid chapter nesting, with a caller-supplied message.
 */
package de.braretix.wikiservice.business.exceptions

class ChapterNestingException(msg: String) : RuntimeException(msg)
