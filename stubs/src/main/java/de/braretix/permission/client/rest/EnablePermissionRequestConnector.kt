// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.rest

import org.springframework.context.annotation.Import

/** Registers the [PermissionRequestConnector] and the [de.braretix.permission.client.PermissionOffsetChecker]. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
@Import(PermissionRequestConnectorConfiguration::class)
annotation class EnablePermissionRequestConnector
