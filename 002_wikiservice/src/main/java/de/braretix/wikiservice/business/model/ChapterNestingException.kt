/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package de.braretix.wikiservice.business.model

class ChapterNestingException(msg: String) : RuntimeException(msg)
