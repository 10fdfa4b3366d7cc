/*
 * Serializable tenant-and-setting key; omitted arguments default to a random tenantId and the only
 * ConfigType.
 */
package de.braretix.wikiservice.model

import java.io.Serializable
import java.util.UUID

data class ConfigId(
    val tenantId: UUID = UUID.randomUUID(),
    val configType: ConfigType = ConfigType.MAY_READ_ARTICLE_VERSION_HISTORY
) : Serializable
