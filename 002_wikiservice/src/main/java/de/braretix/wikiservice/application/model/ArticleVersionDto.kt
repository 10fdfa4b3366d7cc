package de.braretix.wikiservice.application.model

/**
 * The version DTO lives with the other new REST models.
 */
typealias ArticleVersionDto = de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.ArticleVersionDto
