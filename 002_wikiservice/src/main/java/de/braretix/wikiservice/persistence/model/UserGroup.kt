package de.braretix.wikiservice.persistence.model

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId
import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Embedded
import jakarta.persistence.EmbeddedId

/**
 * The id is serialized as "groupId" in JSON. The embedded tenant id is stored in the "tenantId"
 * column.
 * Not an entity: the user_group table is mapped by DbUserGroup.
 */
data class UserGroup(
    @EmbeddedId
    @get:JsonProperty("groupId")
    var id: UserGroupId,
    var name: String,
    @Embedded
    @AttributeOverride(name = "id", column = Column(name = "tenantId"))
    var tenantId: TenantId,
    @get:JsonProperty("isAllTenantUsersGroup")
    var isAllTenantUsersGroup: Boolean,
) : AuditModel()
