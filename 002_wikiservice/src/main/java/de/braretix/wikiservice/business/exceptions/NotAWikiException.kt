/*
 * Unchecked error with a fixed message, for operations that accept only wikis.
 */
package de.braretix.wikiservice.business.exceptions

class NotAWikiException : java.lang.RuntimeException("Only Wikis are supported for this operation")
