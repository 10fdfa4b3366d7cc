/*
 * Renders an unordered list by wrapping its children's markup in ul tags.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

data class BulletList(private val content: List<Node> = emptyList()) : Node {
    override fun toDom(): String {
        return "<ul>${content.toDom()}</ul>"
    }
}
