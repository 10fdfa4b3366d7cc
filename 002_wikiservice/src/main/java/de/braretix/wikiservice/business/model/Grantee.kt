/*
 * Declares the id and name that each grantee type must expose.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.GranteeId

interface Grantee {
    val id: GranteeId
    val name: String
}
