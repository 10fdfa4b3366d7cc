package de.braretix.wikiservice.authorization.model

/**
 * The action that is requested for a certain chapter or article
 */
enum class PermissionAction {
    /**
     * Permission to read
     */
    READ,

    /**
     * Permission to write page content
     */
    WRITE,

    /**
     * Permission to delete, move or set the permissions of the page
     */
    MANAGE,
}
