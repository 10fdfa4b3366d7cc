/*
 * Holds a video id from the id attribute and renders an iframe that embeds it through the
 * youtube-nocookie embed host.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr

data class Youtube(
    val id: String,
) : Node {
    companion object {
        fun fromJSON(attrs: Map<String, Any?>): Youtube {
            val id = getAttr(attrs, "Youtube", "id") as String
            return Youtube(id)
        }
    }

    /**
     * The literal is split mid-word across raw strings; concatenation rejoins title,
     * picture-in-picture and the referrer policy unchanged, so only the escaped id varies.
     */
    override fun toDom(): String {
        return """<iframe src="https://www.youtube-nocookie.com/embed/${escapeHtml(id)}" title="YouTube video""" +
            """ player" frameborder="0" allow="clipboard-write; encrypted-media; picture-in-""" +
            """picture" allowfullscreen="" width="100%" referrerpolicy="strict-origin-when-cro""" +
            """ss-origin"></iframe>"""
    }

    private fun escapeHtml(value: String): String =
        value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
}
