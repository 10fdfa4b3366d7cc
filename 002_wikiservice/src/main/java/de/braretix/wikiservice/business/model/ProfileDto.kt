package de.braretix.wikiservice.business.model

/**
 * The same DTO as the one the REST layer returns.
 */
typealias ProfileDto = de.braretix.wikiservice.application.model.ProfileDto
