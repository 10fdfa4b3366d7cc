/*
 * Wraps its child nodes' concatenated HTML in an infobox div element.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

data class InfoBox(private val content: List<Node> = emptyList()) : Node {
  override fun toDom(): String = """<div class="prosemirror__infobox">${Node.toDom(content)}</div>"""
}
