/*
 * Describes a user group as it travels over Kafka and maps it to the business UserGroup. The
 * getter-targeted annotations make written JSON use groupId for id and keep the
 * isAllTenantUsersGroup name, which Jackson would otherwise shorten to allTenantUsersGroup for an
 * is-prefixed boolean getter.
 */
package de.braretix.wikiservice.kafka.model

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.wikiservice.business.model.UserGroup
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId

data class KafkaUserGroup(
    @JsonProperty(value = "groupId")
    @get:JsonProperty(value = "groupId")
    val id: UserGroupId,

    @JsonProperty(value = "name")
    val name: String,

    @JsonProperty(value = "tenantId")
    val tenantId: TenantId,

    @JsonProperty(value = "isAllTenantUsersGroup")
    @get:JsonProperty(value = "isAllTenantUsersGroup")
    val isAllTenantUsersGroup: Boolean,

    ) {
    /**
     * Because toUserGroup is an extension declared in the companion, callers must import it from
     * the companion to use it.
     */
    companion object {
        /**
         * The message carries no timestamps, so both stay null.
         */
        fun KafkaUserGroup.toUserGroup() = UserGroup(
            id = id,
            name = name,
            tenantId = tenantId,
            isAllTenantUsersGroup = isAllTenantUsersGroup,
            createdAt = null,
            updatedAt = null,
        )
    }
}
