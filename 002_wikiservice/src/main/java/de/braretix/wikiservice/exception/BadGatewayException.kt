package de.braretix.wikiservice.exception

/**
 * The language model service failed or answered with an error.
 */
class BadGatewayException(message: String) : RuntimeException(message)
