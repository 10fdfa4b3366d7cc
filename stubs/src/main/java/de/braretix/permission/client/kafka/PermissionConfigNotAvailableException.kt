// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.kafka

/** The permission config of an app could not be read. */
class PermissionConfigNotAvailableException(message: String, cause: Throwable) : Exception(message, cause)
