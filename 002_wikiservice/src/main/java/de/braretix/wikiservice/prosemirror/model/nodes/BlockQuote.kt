/*
 * Renders a block quote by wrapping its children's markup in blockquote tags.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

data class BlockQuote(private val content: List<Node> = emptyList()) : Node {
    override fun toDom(): String {
        return "<blockquote>${content.toDom()}</blockquote>"
    }
}
