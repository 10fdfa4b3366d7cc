/*
 * Renders a text node by HTML-escaping the text and then wrapping it in each mark's markup.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.model.marks.Mark
import org.springframework.web.util.HtmlUtils

data class Text(private val text: String, private val marks: List<Mark>? = emptyList()) : Node {
    override fun toDom(): String {
        val escapedText = HtmlUtils.htmlEscape(text)
        return marks?.foldRight(escapedText) { mark, current ->
            mark.toDom(current)
        } ?: escapedText
    }

}
