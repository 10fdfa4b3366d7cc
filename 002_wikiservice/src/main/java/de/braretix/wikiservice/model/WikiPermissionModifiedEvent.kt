package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

/**
 * Löst aus, wenn sich die Rechte am Wiki geändert haben.
 */
data class WikiPermissionModifiedEvent(val id: WikiId) : ApplicationEvent(id)
