package de.braretix.wikiservice.prosemirror.model.nodes

data class Table(
    private val content: List<Node> = emptyList(),
) : Node {
    override fun toDom(): String {
        // Children are always wrapped in a tbody, whatever their type.
        return "<table><tbody>${Node.toDom(content)}</tbody></table>"
    }
}
