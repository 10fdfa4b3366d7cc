/*
 * Passes through to ConfigService to read and set, per tenant, which permission type governs
 * reading article version history.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.business.ConfigService
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.TenantId

import org.springframework.stereotype.Service

@Service
class ConfigApplicationService(
    private val configService: ConfigService,
) {

    /**
     * No AuthContext is taken, so this method itself performs no access check.
     */
    fun setArticleVersionHistoryReadPermission(
        tenantId: TenantId,
        permissionType: PermissionType
    ) {
        configService.setMayReadArticleVersionHistoryPermission(tenantId, permissionType)
    }

    fun getArticleVersionHistoryReadPermission(
        tenantId: TenantId
    ): PermissionType {
        return configService.getMayReadArticleVersionHistoryPermission(tenantId)
    }

}
