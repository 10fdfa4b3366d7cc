/*
 * Serializable composite membership key; the defaulted fields yield the no-argument constructor
 * JPA requires.
 */
package de.braretix.wikiservice.persistence.model

import java.io.Serializable
import java.util.UUID

data class DbUserGroupMemberId(
    val groupId: UUID = UUID.randomUUID(),
    val profileId: Long = -1,
) : Serializable
