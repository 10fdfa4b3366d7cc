// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.model

enum class AuthorizationResult {
    /** The principal holds the role. */
    OK,

    /** The item of the role is not known. */
    NOT_FOUND,

    /** The item is known, but the principal does not hold the role. */
    FORBIDDEN,
}
