/*
 * Renders its child nodes' concatenated HTML inside a p element; empty content gives an empty
 * paragraph.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

data class Paragraph(private val content: List<Node> = emptyList()) : Node {
  override fun toDom(): String = "<p>${Node.toDom(content)}</p>"
}
