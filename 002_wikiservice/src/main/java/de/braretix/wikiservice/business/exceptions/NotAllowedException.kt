/*
 * Unchecked error for a refused operation, with a caller-supplied message.
 */
package de.braretix.wikiservice.business.exceptions

class NotAllowedException(msg: String) : RuntimeException(msg)
