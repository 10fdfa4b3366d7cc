package de.braretix.wikiservice.prosemirror.model.nodes

data class TableHeader(
    private val content: List<Node> = emptyList(),
) : Node {
    override fun toDom(): String {
        // Same as TableCell, but rendered as a th header cell.
        return "<th>${Node.toDom(content)}</th>"
    }
}
