/*
 * Renders a code block by wrapping its children's markup in pre and code tags.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

data class CodeBlock(private val content: List<Node> = emptyList()) : Node {
    override fun toDom(): String {
        return "<pre><code>${content.toDom()}</code></pre>"
    }
}
