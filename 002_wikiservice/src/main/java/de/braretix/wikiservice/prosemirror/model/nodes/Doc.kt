/*
 * Renders the root document as its children's markup with no wrapper element.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

data class Doc(private val content: List<Node> = emptyList()) : Node {
    override fun toDom(): String {
        return content.toDom()
    }
}
