/*
 * Renders its child nodes, concatenated in order, inside an li element.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

data class ListItem(private val content: List<Node> = emptyList()) : Node {
  override fun toDom(): String = """<li>${Node.toDom(content)}</li>"""
}
