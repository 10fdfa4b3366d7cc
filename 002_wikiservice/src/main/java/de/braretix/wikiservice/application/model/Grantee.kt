/*
 * Common identity and display name of a permission grantee; the OpenAPI schema lists group and
 * profile variants.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.GranteeId

import io.swagger.v3.oas.annotations.media.Schema

@Schema(oneOf = [GroupGranteeDto::class, ProfileGranteeDto::class], description = "Possible Grantees Types")
interface Grantee {
    val id: GranteeId
    val name: String
}
