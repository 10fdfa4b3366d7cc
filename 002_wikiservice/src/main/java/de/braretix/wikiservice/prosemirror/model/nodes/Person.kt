/*
 * Builds a person node from an attribute map and renders it as an empty div whose id and optional
 * description attributes hold the escaped values.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr

data class Person(
    val id: String,
    val description: String?,
) : Node {
    companion object {
        /**
         * The id comes through getAttr and is cast to String; description is read straight from
         * the map, so a missing key gives null.
         */
        fun fromJSON(attrs: Map<String, Any?>) =
            Person(
                id = getAttr(attrs, "Person", "id") as String,
                description = attrs["description"] as String?,
            )
    }

    override fun toDom(): String {
        // A null description yields an empty string, so the attribute is left out rather than
        // rendered empty.
        val description = description?.let { """ description="${escapeHtml(it)}"""" } ?: ""
        return """<div id="${escapeHtml(id)}"$description></div>"""
    }

    /**
     * & is replaced first; otherwise the & of each later entity would be escaped again, turning <
     * into &amp;lt;.
     */
    private fun escapeHtml(value: String): String =
        value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
}
