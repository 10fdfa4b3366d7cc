/*
 * Holds one string configuration value per tenant and config type in table "Config"; the two
 * together form the key, declared through ConfigId.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ConfigId
import de.braretix.wikiservice.model.ConfigType

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table

import java.util.UUID

/**
 * The config type is stored by enum name, so renaming a constant breaks existing rows.
 */
@Entity
@IdClass(ConfigId::class)
@Table(name = "Config")
data class DbConfig(
    @Id
    @Enumerated(EnumType.STRING)
    var configType: ConfigType,
    @Id
    var tenantId: UUID,
    var configValue: String
) : AuditModel()
