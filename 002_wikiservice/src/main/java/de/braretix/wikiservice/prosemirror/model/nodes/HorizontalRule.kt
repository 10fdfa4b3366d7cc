/*
 * Renders a horizontal rule as an hr element and has no fields.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

class HorizontalRule : Node {
    override fun toDom(): String {
        return "<hr>"
    }

    /**
     * Any two instances are equal, so hashCode depends only on the class.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is HorizontalRule
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override fun toString(): String {
        return "HR()"
    }
}
