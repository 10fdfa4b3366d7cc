/*
 * Renders its child nodes' concatenated HTML inside an ol element.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

data class OrderedList(private val content: List<Node> = emptyList()) : Node {
  override fun toDom(): String = """<ol>${Node.toDom(content)}</ol>"""
}
