/*
 * Renders a background-color mark as a span whose inline style uses the enum's rgb value.
 */
package de.braretix.wikiservice.prosemirror.model.marks

data class BackgroundColor(private val color: BackgroundColors) : Mark {
    override fun toDom(content: String): String {
        return "<span style=\"background-color: ${color.rgb};\">" + content + "</span>"
    }

    companion object {
        fun colorFromAttrs(json: Map<String, *>): BackgroundColors {
            val color = ((json["color"] ?: "undefined") as String)
            // Uppercasing lets "red" match RED; a missing key or an unknown name falls back to
            // UNDEFINED.
            return runCatching { BackgroundColors.valueOf(color.uppercase()) }.getOrElse {
                BackgroundColors.UNDEFINED
            }
        }
    }
}
