package de.braretix.wikiservice.exception

/**
 * The language model service rejected the tenant's credentials.
 */
class BadLlmCredentials(message: String) : RuntimeException(message)
