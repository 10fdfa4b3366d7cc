package de.braretix.wikiservice.exception

/**
 * The language model service refused the request for its rate limit or quota.
 */
class RateLimitException(message: String) : RuntimeException(message)
