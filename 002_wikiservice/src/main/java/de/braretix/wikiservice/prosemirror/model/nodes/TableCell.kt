package de.braretix.wikiservice.prosemirror.model.nodes

data class TableCell(
    private val content: List<Node> = emptyList(),
) : Node {
    override fun toDom(): String {
        // Children render inside td; TableHeader renders th instead.
        return "<td>${Node.toDom(content)}</td>"
    }
}
