/*
 * Reads the drive-id attribute into a node rendered as a video element pointing at a drive preview
 * path for the escaped id.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr

data class Video(
    val driveId: String,
) : Node {
    companion object {
        fun fromJSON(attrs: Map<String, Any?>): Video {
            val id = getAttr(attrs, "Video", "drive-id") as String
            return Video(id)
        }
    }

    /**
     * Escaping keeps a quote in the id from closing the src attribute early.
     */
    override fun toDom(): String = """<video src="/drive/api/previews/image/${escapeHtml(driveId)}?vph=t"></video>"""

    private fun escapeHtml(value: String): String =
        value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
}
