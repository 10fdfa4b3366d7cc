// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.kafka

import java.util.Optional

/** Publishes the items permissions are about, with their parents (e.g. article → wiki → tenant). */
interface PermissionItemProducer {

    fun publishItem(itemId: String, parentId: Optional<String>): PermissionOffsets

    fun publishDeletedItem(itemId: String): PermissionOffsets

    /** Runs [block], which publishes every item of [itemType]; items of that type it did not publish are deleted. */
    fun republish(itemType: String, block: () -> Unit)
}
