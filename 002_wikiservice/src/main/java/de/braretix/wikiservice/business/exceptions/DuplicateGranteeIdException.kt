/*
 * Unchecked error signalling that the given grantee ids are not unique.
 */
package de.braretix.wikiservice.business.exceptions

class DuplicateGranteeIdException : RuntimeException("Grantee Ids have to be unique")
