package de.braretix.wikiservice.prosemirror.model.nodes

data class TableRow(
    private val content: List<Node> = emptyList(),
) : Node {
    override fun toDom(): String {
        // Children render together inside a single tr element.
        return "<tr>${Node.toDom(content)}</tr>"
    }
}
