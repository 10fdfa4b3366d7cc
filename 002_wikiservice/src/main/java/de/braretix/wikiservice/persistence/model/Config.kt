package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ConfigId
import de.braretix.wikiservice.model.ConfigType

import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.IdClass

import java.util.UUID

/**
 * One row per config type and tenant. The two fields form the key through ConfigId.
 * Not an entity: the config table is mapped by DbConfig.
 */
@IdClass(ConfigId::class)
data class Config(
        @Id
        @Enumerated(EnumType.STRING)
        var configType: ConfigType,
        @Id
        var tenantId: UUID,
        var configValue: String
) : AuditModel()
