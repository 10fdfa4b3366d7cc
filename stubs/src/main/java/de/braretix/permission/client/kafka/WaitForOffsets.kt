// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.kafka

import java.util.stream.Stream

/** Waits for the handles the permission producers returned; other values (e.g. null) are skipped. */
class WaitForOffsets(private val offsets: Stream<*>) {

    @Throws(WaitForOffsetException::class)
    fun waitForOffsets() {
        offsets.forEach { (it as? PermissionOffsets)?.await() }
    }
}
