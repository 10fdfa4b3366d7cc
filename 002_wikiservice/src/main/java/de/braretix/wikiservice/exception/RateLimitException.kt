package de.braretix.wikiservice.exception

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

/**
 * The language model service refused the request for its rate limit or quota.
 */
@ResponseStatus(HttpStatus.TOO_MANY_REQUESTS)
class RateLimitException(message: String) : RuntimeException(message)
