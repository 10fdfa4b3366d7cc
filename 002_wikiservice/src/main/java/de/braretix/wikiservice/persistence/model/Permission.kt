/*
 * Grants one permission type on a wiki to one grantee, given either directly as a GranteeId or
 * derived from a Role. The id is declared as generated through the PermissionId strategy and stays
 * null until a generator assigns it. The no-arg constructor leaves the lateinit fields unset.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.GranteeId.Companion.toGranteeId
import de.braretix.wikiservice.model.PermissionId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.WikiId

import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Embedded
import jakarta.persistence.EmbeddedId
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue

import org.hibernate.annotations.GenericGenerator

/**
 * Not an entity: the permission table is mapped by DbPermission.
 */
class Permission : AuditModel {
    @Embedded
    @AttributeOverride(name = "id", column = Column(name = "wikiId"))
    lateinit var wikiId: WikiId

    @Enumerated(EnumType.STRING)
    lateinit var type: PermissionType

    @Embedded
    @AttributeOverride(name = "granteeId", column = Column(name = "granteeId"))
    lateinit var granteeId: GranteeId

    @EmbeddedId
    @GeneratedValue(generator = "PermissionId-generator")
    @GenericGenerator(name = "PermissionId-generator", strategy = "de.braretix.wikiservice.model.PermissionId")
    @AttributeOverride(name = "id", column = Column(name = "id"))
    var id: PermissionId? = null

    constructor(wikiId: WikiId, type: PermissionType, granteeId: GranteeId) {
        this.wikiId = wikiId
        this.type = type
        this.granteeId = granteeId
    }

    /**
     * Converts the role with toGranteeId and delegates to the primary constructor, so role-based
     * and direct grants end up in the same granteeId column.
     */
    constructor(wikiId: WikiId, type: PermissionType, role: Role) : this(wikiId, type, role.toGranteeId())

    constructor()
}
