package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

/**
 * Löst aus, wenn im Wiki etwas geändert wurde.
 */
data class WikiModifiedEvent(val id: WikiId) : ApplicationEvent(id)
