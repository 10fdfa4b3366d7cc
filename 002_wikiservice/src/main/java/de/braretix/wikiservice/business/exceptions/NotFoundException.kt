/*
 * Open unchecked base class that each not-found exception here extends with its composed message.
 */
package de.braretix.wikiservice.business.exceptions

open class NotFoundException(msg: String) : RuntimeException(msg)
