/*
 * Keeps one setting per tenant, looked up by tenant id and
 * ConfigType.MAY_READ_ARTICLE_VERSION_HISTORY, that holds a PermissionType as text.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.ConfigId
import de.braretix.wikiservice.model.ConfigType
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.persistence.ConfigRepository
import de.braretix.wikiservice.persistence.model.DbConfig
import org.springframework.stereotype.Service

@Service
class ConfigService(
        private val configRepository: ConfigRepository) {

    fun setMayReadArticleVersionHistoryPermission(tenantId: TenantId, permissionType: PermissionType) {
        // The value is stored as PermissionType's toString() text, which the getter parses back
        // with valueOf.
        configRepository.save(DbConfig(ConfigType.MAY_READ_ARTICLE_VERSION_HISTORY, tenantId.id, permissionType.toString()))
    }

    fun getMayReadArticleVersionHistoryPermission(tenantId: TenantId): PermissionType {
        return configRepository.findById(ConfigId(tenantId.id, ConfigType.MAY_READ_ARTICLE_VERSION_HISTORY))
                .map { config -> PermissionType.valueOf(config.configValue) }
                .orElse(PermissionType.READER)
    }

}
