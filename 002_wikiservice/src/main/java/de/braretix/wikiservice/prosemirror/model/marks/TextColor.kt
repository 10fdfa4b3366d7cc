/*
 * Wraps content in a span colored by the chosen TextColors rgb value, and maps a JSON color
 * attribute onto that enum.
 */
package de.braretix.wikiservice.prosemirror.model.marks

data class TextColor(private val color: TextColors) : Mark {
    override fun toDom(content: String): String {
        return "<span style=\"color: ${color.rgb}\">$content</span>"
    }

    companion object {
        fun colorFromAttrs(json: Map<String, Any?>): TextColors {
            // Names are uppercased before lookup; a missing or unknown name ends as UNDEFINED.
            return (json["color"] as String? ?: "undefined").runCatching {
                TextColors.valueOf(this.uppercase())
            }.getOrElse {
                TextColors.UNDEFINED
            }
        }
    }
}
