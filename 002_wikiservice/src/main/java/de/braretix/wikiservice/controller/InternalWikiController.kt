/*
 * Serves internal HTTP endpoints under /internal that are hidden from the generated OpenAPI
 * description. They trigger maintenance jobs, read and change one per-tenant setting, and look up
 * wiki titles. Each handler either returns the injected just.version value or passes its inputs
 * straight to one injected collaborator. The only reshaping is reducing looked-up wikis to their
 * titles.
 */
package de.braretix.wikiservice.controller

import de.braretix.wikiservice.application.ConfigApplicationService
import de.braretix.wikiservice.application.LinkMigrationApplicationService
import de.braretix.wikiservice.application.PermissionApplicationService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.kafka.DriveItemIdProducer
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import io.swagger.v3.oas.annotations.Hidden
import org.springframework.beans.factory.annotation.Value
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/internal")
@Hidden
class InternalWikiController(
    private val permissionApplicationService: PermissionApplicationService,
    private val configApplicationService: ConfigApplicationService,
    private val wikiService: WikiService,
    private val driveItemIdProducer: DriveItemIdProducer,
    private val linkMigrationApplicationService: LinkMigrationApplicationService,
    @Value("\${just.version}") private val justVersion: String,
) {

	@GetMapping("/version")
    fun justVersion(): String =
        justVersion

    /**
     * Spring joins this relative path to the class prefix, giving /internal/drive/syncAllItems.
     * The request returns without a body once syncAllItems returns.
     */
    @PostMapping("drive/syncAllItems")
    fun syncAllDriveItems() {
        driveItemIdProducer.syncAllItems()
    }

    @PostMapping("publish/permissions")
    fun publishAllPermissions() {
        permissionApplicationService.republishPermissions()
    }

    @PostMapping("wikiNamesByIds")
    fun getWikiNamesByIds(
        @RequestBody ids: Set<WikiId>,
    ): Map<WikiId, String> =
        wikiService.readByIds(ids.toSet()).mapValues { it.value.title }
    
    /**
     * Stores, per tenant, which permission type is needed to read article version history. The GET
     * mapping below reads the same setting back through configApplicationService.
     */
    @PostMapping("permissions/article_version_history/{tenantId}/{permission}")
    fun setArticleVersionHistoryReadPermission(
        @PathVariable("tenantId") tenantId: TenantId,
        @PathVariable("permission") permission: PermissionType,
    ) {
       configApplicationService.setArticleVersionHistoryReadPermission(tenantId, permission)
    }
    
    @GetMapping("permissions/article_version_history/{tenantId}")
    fun getArticleVersionHistoryReadPermission(
        @PathVariable("tenantId") tenantId: TenantId,
    ): PermissionType =
        configApplicationService.getArticleVersionHistoryReadPermission(tenantId)

    /**
     * oldBase is required, so a request without it is rejected by Spring before relativizeLinks
     * runs.
     */
    @PostMapping("migrate/relativizeLinks")
    fun relativizeLinks(
        @RequestParam("oldBase", required = true) oldBase: String,
    ) {
        linkMigrationApplicationService.relativizeLinks(oldBase)
    }

}
