/*
 * Renders a heading whose tag number is the stored level plus one, with an optional escaped id
 * attribute; fromJSON reads level and id from the node attributes.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

data class Heading(val level: Int = 1, val id: String? = null, private val content: List<Node> = emptyList()) : Node {
    override fun toDom(): String {
        // A null id leaves the attribute out entirely.
        val idHtml = if (id != null) " id=\"${escapeHtml(id)}\"" else ""
        // Example: level 1 renders as h2 and level 3 renders as h4.
        return "<h${level+1}$idHtml>${content.toDom()}</h${level+1}>"
    }

    private fun escapeHtml(value: String): String {
        return value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    companion object {
        fun fromJSON(attrs: Attrs, content: List<Node> = emptyList()): Heading {
            // A missing level defaults to 1, and the cast fails if the value is not an Int.
            val level  = attrs.getOrDefault("level", 1) as Int
            val id = attrs["id"] as String?
            return Heading(level, id, content)
        }
    }
}
