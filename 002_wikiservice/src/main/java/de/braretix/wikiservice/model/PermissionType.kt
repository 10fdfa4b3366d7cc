/*
 * Lists the permission levels; types gives their names as strings.
 */
package de.braretix.wikiservice.model

import kotlin.jvm.JvmStatic

enum class PermissionType {
    READER,
    WRITER,
    MANAGER,
    ;

    companion object {

        /**
         * Built anew on each read.
         */
        @JvmStatic
        val types: Set<String>
            get() {
                return PermissionType.values().map { it.name }.toSet()
            }
    }
}
