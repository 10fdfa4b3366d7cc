package de.braretix.wikiservice.exception

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

/**
 * The language model service failed or answered with an error.
 */
@ResponseStatus(HttpStatus.BAD_GATEWAY)
class BadGatewayException(message: String) : RuntimeException(message)
