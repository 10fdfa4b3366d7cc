// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.rest

import de.braretix.permission.client.PermissionOffsetChecker
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.env.Environment

/** Imported by [EnablePermissionRequestConnector]. */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(PermissionStandInProperties::class)
class PermissionRequestConnectorConfiguration {

    @Bean(destroyMethod = "close")
    fun permissionStore(settings: PermissionStandInProperties, environment: Environment): PermissionStore =
        PermissionStore(settings.bootstrapServers.ifBlank { environment.getProperty("kafka.bootstrapServers", "") })
            .also { it.start() }

    @Bean
    fun permissionOffsetChecker(store: PermissionStore, settings: PermissionStandInProperties): PermissionOffsetChecker =
        PermissionOffsetChecker(store, settings.offsetTimeout)

    @Bean
    fun permissionRequestConnector(store: PermissionStore, settings: PermissionStandInProperties): PermissionRequestConnector =
        PermissionRequestConnector(store, settings)
}
