// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.kafka

/** The compacted topics the permission service reads. */
object PermissionTopics {
    /** key: item id (`WIKI_WIKI,<uuid>`), value: parent item id, empty for none; tombstone: item deleted. */
    const val ITEMS = "just.permission.items"

    /** key: item role (`READER@WIKI_WIKI,<uuid>`), value: JSON array of the grantee roles; tombstone: nobody. */
    const val ROLE_ASSIGNMENTS = "just.permission.roleAssignments"

    /** key: item type (`WIKI_WIKI`), value: the JSON that defines the rights of that type. */
    const val CONFIG = "just.permission.config"
}
