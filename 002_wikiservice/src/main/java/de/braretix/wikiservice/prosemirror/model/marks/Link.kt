package de.braretix.wikiservice.prosemirror.model.marks

import de.braretix.wikiservice.prosemirror.getAttr
import de.braretix.wikiservice.prosemirror.util.addDefaultProtocol

data class Link(
    val href: String,
    val title: String? = null,
) : Mark {
    override fun toDom(content: String): String {
        // Escaped after addDefaultProtocol, so its result is what lands inside the quoted href.
        val url = escapeAttribute(addDefaultProtocol(this.href))
        // Without a title, the href doubles as the tooltip.
        val title = escapeAttribute(this.title ?: this.href)
        return "<a href=\"${url}\" title=\"${title}\" target=\"_blank\" rel=\"noopener noreferrer\">$content</a>"
    }

    // Keeps attribute values from breaking out of their quotes
    private fun escapeAttribute(value: String): String {
        // & must go first; otherwise the entities added below would be escaped again, e.g. &quot;
        // into &amp;quot;.
        return value
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
    }

    companion object {
        fun fromJSON(attrs: Map<String, Any?>): Link {
            // href is required through getAttr; title is optional and stays null when absent.
            val href = attrs.getAttr("Link", "href") as String
            val title: String? = attrs["title"] as String?

            return Link(href, title)
        }
    }

}
