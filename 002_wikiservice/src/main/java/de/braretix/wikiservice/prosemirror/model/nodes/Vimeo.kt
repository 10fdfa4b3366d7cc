/*
 * Holds a video id read from the id attribute and renders an iframe that embeds the Vimeo player
 * for that escaped id.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr

data class Vimeo(
    val id: String,
) : Node {
    companion object {
        fun fromJSON(attrs: Map<String, Any?>): Vimeo {
            val id = getAttr(attrs, "Vimeo", "id") as String
            return Vimeo(id)
        }
    }

    /**
     * The id is the only changing part and is escaped for the double-quoted src; the player script
     * is placed inside the iframe element itself.
     */
    override fun toDom(): String {
        return """<iframe src="https://player.vimeo.com/video/${escapeHtml(id)}" title="Vimeo video player" """ +
            """frameborder="0" allow="fullscreen; picture-in-picture" allowfullscreen="" width="100%" """ +
            """referrerpolicy="origin"><script src="https://player.vimeo.com/api/player.js"></script></iframe>"""
    }

    private fun escapeHtml(value: String): String =
        value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
}
